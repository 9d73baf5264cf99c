/*
 * Builds a short Z-Wave request packet: 2 leading bytes followed by the raw data, so its length is
 * 2 plus the data length.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendShortZwaveRequestCommand extends Packet
{
   public SendShortZwaveRequestCommand(byte[] i_data)
   {
      super(TYPE_REQUEST,
            COMMAND_SEND_SHORT_ZWAVE_REQUEST,
            2+i_data.length);
      
      AddBytes(i_data);
   }
}
