/*
 * Builds the payload-less, 2-byte write-update-done request, which the update adapter answers with
 * an OK status.
 */
package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class WriteUpdateDoneCommand extends Packet
{
   public WriteUpdateDoneCommand()
   {
      super(TYPE_REQUEST, 
            COMMAND_WRITE_UPDATE_DONE, 
            2);
   }
}
