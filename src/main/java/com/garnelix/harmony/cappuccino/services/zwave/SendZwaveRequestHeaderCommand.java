/*
 * Header of a long Z-Wave request, holding the total size as 4 bytes at offset 2, so the packet is
 * 6 bytes long. One constructor encodes a size and the other wraps received bytes; getSize decodes
 * the same field from either.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

public class SendZwaveRequestHeaderCommand extends Packet
{
   private static final int PARAMS_SIZE_OFFSET = 2;
   private static final int PARAMS_SIZE_SIZE = 4;

   public SendZwaveRequestHeaderCommand(int i_size)
   {
      super(TYPE_REQUEST, COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER, 2+PARAMS_SIZE_SIZE);

      AddBytes(ByteUtil.getBytesFromInt(i_size,PARAMS_SIZE_SIZE));
   }

   public SendZwaveRequestHeaderCommand(byte[] i_data)
   {
      super(i_data);
   }

   /**
    * Returns 0 whenever reading the field throws ServiceException, so a failed read looks the same
    * as a real size of zero.
    */
   public int getSize()
   {
      try
      {
         return ByteUtil.getIntFromBytes(getBytes(PARAMS_SIZE_OFFSET, PARAMS_SIZE_SIZE));
      } catch (ServiceException e)
      {
         return 0;
      }
   }
}
