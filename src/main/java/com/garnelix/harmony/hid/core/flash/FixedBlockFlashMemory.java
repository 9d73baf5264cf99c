package com.garnelix.harmony.hid.core.flash;

/**
 * A flash memory variant of a buffer with fixed size blocks
 */
public class FixedBlockFlashMemory implements IFlashMemory
{
   private int m_NumBlocks = 0;
   private int m_BlockSize = 0;

   public FixedBlockFlashMemory(int i_NumBlocks, int i_BlockSize)
   {
      assert(i_NumBlocks > 0);
      assert(i_BlockSize > 0);
      m_NumBlocks = i_NumBlocks;
      m_BlockSize = i_BlockSize;
   }

   public int getNumBlocks()
   {
      assert(m_NumBlocks > 0);
      return m_NumBlocks;
   }

   public int getSize()
   {
      assert(m_NumBlocks > 0);
      assert(m_BlockSize > 0);
      return m_BlockSize * m_NumBlocks;
   }

   /**
    * Every block has the same length, so the block number is not checked.
    */
   public int getBlockLength(int i_BlockNum)
   {
      assert(m_BlockSize > 0);
      return m_BlockSize;
   }

   public int getBlockStart(int i_BlockNum)
   {
      assert(i_BlockNum >= 0);
      assert(i_BlockNum < m_NumBlocks);
      assert(m_BlockSize > 0);
      // For 4096-byte blocks, block 3 starts at 12288.
      return i_BlockNum * m_BlockSize;
   }

   public boolean isValidFlashAddressRange(int address, int length)
   {
      if (address < 0)
      {
         return false;
      }

      // Only the last byte is compared with the size. With a size of 65536, address 65000 and
      // length 600 give a last byte of 65599, so the range is rejected.
      if (address + length - 1 >= getSize())
      {
         return false;
      }

      return true;
   }

   public int getVirtualSerialFlashAddress()
   {
      // No virtual address alias for this layout.
      return 0;
   }

   public int getPhysicalSerialFlashSize()
   {
      // The whole flash is usable, so the size is the same as the total flash size.
      return getSize();
   }
}
