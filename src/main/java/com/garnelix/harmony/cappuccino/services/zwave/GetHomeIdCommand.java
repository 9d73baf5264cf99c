package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class GetHomeIdCommand extends Packet
{
   public GetHomeIdCommand()
   {
      super(0, 137, 2);
   }
}
