/*
 * Builds a short Z-Wave response packet: 2 leading bytes followed by the raw data, so its length
 * is 2 plus the data length.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendShortZwaveResponseCommand extends Packet
{
   public SendShortZwaveResponseCommand(byte[] i_data)
   {
      super(TYPE_REQUEST,
            COMMAND_SEND_SHORT_ZWAVE_RESPONSE,
            2+i_data.length);
      
      AddBytes(i_data);
   }
}
