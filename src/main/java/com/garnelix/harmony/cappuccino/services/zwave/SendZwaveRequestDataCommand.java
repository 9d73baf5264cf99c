package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SendZwaveRequestDataCommand extends Packet
{
   public SendZwaveRequestDataCommand(byte[] i_data)
   {
      super(0,
            130,
            2+i_data.length);
      
      AddBytes(i_data);
   }
}
