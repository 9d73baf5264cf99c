/*
 * Builds the payload-less, 2-byte request that asks for the node ID.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class GetNodeIdCommand extends Packet
{
   public GetNodeIdCommand()
   {
      super(TYPE_REQUEST, COMMAND_GET_NODE_ID, 2);
   }
}
