/*
 * Marks the end of a long Z-Wave response's data, either built empty at 2 bytes or wrapped from
 * received bytes.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendZwaveResponseDataDoneCommand extends Packet
{
   public SendZwaveResponseDataDoneCommand()
   {
      super(TYPE_REQUEST, COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE, 2);
   }

   public SendZwaveResponseDataDoneCommand(byte[] i_data)
   {
      super(i_data);
   }
}
