/*
 * Builds a 7-byte write-update-header request: a 4-byte image size at offset 2, then a 1-byte
 * region.
 */
package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class WriteUpdateHeaderCommand extends Packet
{
   public WriteUpdateHeaderCommand(int i_size, int i_region)
   {
      super(TYPE_REQUEST, 
            COMMAND_WRITE_UDPATE_HEADER, 
            2+4+1);
      
      AddDWord(i_size);
      AddByte(i_region);
   }
}
