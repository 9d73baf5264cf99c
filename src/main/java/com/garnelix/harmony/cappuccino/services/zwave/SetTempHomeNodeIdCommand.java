/*
 * Builds a 7-byte request with the literal command id 142, carrying a 4-byte home ID followed by a
 * 1-byte node ID.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SetTempHomeNodeIdCommand extends Packet
{
   public SetTempHomeNodeIdCommand(int i_homeId, byte i_nodeId)
   {
      super(TYPE_REQUEST, 142, 2+4+1);
      AddDWord(i_homeId);
      AddByte(i_nodeId);
   }
}
