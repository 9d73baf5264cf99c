/*
 * Set-node-ID request holding a 1-byte node ID at offset 2, 3 bytes in total; getNodeId reads it
 * back from built or received packets.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SetNodeIdCommand extends Packet
{
   public SetNodeIdCommand(byte i_nodeId)
   {
      super(TYPE_REQUEST, COMMAND_SET_NODE_ID, 2+1);
      AddByte(i_nodeId);
   }

   public SetNodeIdCommand(byte[] data)
   {
      super(data);
   }

   public byte getNodeId()
   {
      return (byte) GetByte(2);
   }
}
