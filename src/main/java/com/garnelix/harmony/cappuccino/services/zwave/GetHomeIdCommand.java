/*
 * Builds the payload-less, 2-byte request that asks for the home ID.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class GetHomeIdCommand extends Packet
{
   public GetHomeIdCommand()
   {
      super(TYPE_REQUEST, COMMAND_GET_HOME_ID, 2);
   }
}
