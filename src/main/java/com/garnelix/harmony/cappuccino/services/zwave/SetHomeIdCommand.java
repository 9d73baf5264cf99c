/*
 * Set-home-ID request holding a 4-byte home ID after the 2 leading bytes, 6 bytes in total;
 * getHomeId reads that double word back from built or received packets.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class SetHomeIdCommand extends Packet
{
   public SetHomeIdCommand(int i_homeId)
   {
      super(TYPE_REQUEST, COMMAND_SET_HOME_ID, 2+4);
      AddDWord(i_homeId);
   }

   public SetHomeIdCommand(byte[] i_data)
   {
      super(i_data);
   }

   public int getHomeId()
   {
      return GetDWordAtByteOffset(2);
   }
}
