/*
 * Builds a write-update-data request whose payload after the 2 leading bytes is the given chunk.
 */
package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class WriteUpdateDataCommand extends Packet
{
   public WriteUpdateDataCommand(byte[] i_data)
   {
      super(TYPE_REQUEST, 
            COMMAND_WRITE_UPDATE_DATA, 
            2+i_data.length);
      
      AddBytes(i_data);
   }
}
