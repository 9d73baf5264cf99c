/*
 * Carries one data chunk of a long Z-Wave response, sized as 2 bytes plus the chunk length.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendZwaveResponseDataCommand extends Packet
{
   public SendZwaveResponseDataCommand(byte[] i_data)
   {
      super(TYPE_REQUEST,
            COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA,
            2+i_data.length);
      
      AddBytes(i_data);
   }
}
