/*
 * Marks the end of a long Z-Wave request's data, either built empty at 2 bytes or wrapped from
 * received bytes.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendZwaveRequestDataDoneCommand extends Packet
{
   public SendZwaveRequestDataDoneCommand()
   {
      super(TYPE_REQUEST, COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE, 2);
   }

   public SendZwaveRequestDataDoneCommand(byte[] i_data)
   {
      super(i_data);
   }
}
