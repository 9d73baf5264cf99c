/*
 * Carries one data chunk of a long Z-Wave request, sized as 2 bytes plus the chunk length.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendZwaveRequestDataCommand extends Packet
{
   public SendZwaveRequestDataCommand(byte[] i_data)
   {
      super(TYPE_REQUEST,
            COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA,
            2+i_data.length);
      
      AddBytes(i_data);
   }
}
