/*
 * Request that initiates a Z-Wave TCP channel: one constructor builds the payload-less 2-byte
 * packet, the other wraps received bytes.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class InitiateZwaveTcpChannelCommand extends Packet
{
   public InitiateZwaveTcpChannelCommand()
   {
      super(TYPE_REQUEST, COMMAND_INITIATE_ZWAVE_TCP_CHANNEL, 2);
   }

   public InitiateZwaveTcpChannelCommand(byte[] i_data)
   {
      super(i_data);
   }

}
