/*
 * Models a flash device as an ordered list of blocks, each starting at the byte after the previous
 * one, so the total size is the end of the last block. Blocks are appended with addBlock,
 * addMultipleBlocks or addUnusedInvalidBlock until finishedAddingBlocks; later adds do nothing, or
 * fail the assertion when assertions are enabled. A range check finds the blocks holding its first
 * and last byte and accepts it only if every block between them is valid. A virtual serial flash
 * address and a physical serial flash size are stored as given; the size falls back to the total
 * size while it is zero.
 */
package com.garnelix.harmony.hid.core.flash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A flash memory variant with blocks of arbitrary size.
 */
public class ArbitraryBlockFlashMemory implements IFlashMemory
{
   /**
    * Holds Block objects in address order, so a list index is the block number.
    */
   private List m_Blocks = new ArrayList();
   private int m_virtualSerialFlashAddress;
   private int m_physicalSerialFlashSize;
   /**
    * Once true, every add method becomes a no-op.
    */
   private boolean m_IsFinishedAddingBlocks = false;

   public void addBlock(int i_Length)
   {
      assert(!m_IsFinishedAddingBlocks);
      if(!m_IsFinishedAddingBlocks)
      {
         // The start comes from the last block, so blocks never overlap or leave gaps.
         m_Blocks.add(new Block(getNextUnusedAddress(), i_Length));
      }
   }

   /**
    * A variation on addBlock that always generates invalid blocks, for device
    * areas that should not be manipulated using the normal flash read/write methods.
    */
   public void addUnusedInvalidBlock(int i_Length)
   {
      assert(!m_IsFinishedAddingBlocks);
      if(!m_IsFinishedAddingBlocks)
      {
         m_Blocks.add(new Block(getNextUnusedAddress(), i_Length, false));
      }
   }

   public void addMultipleBlocks(int i_NumBlocks, int i_Length)
   {
      assert(!m_IsFinishedAddingBlocks);
      if(!m_IsFinishedAddingBlocks)
      {
         // Each addBlock call recomputes the start, e.g. three 8 KiB blocks on an empty list start
         // at 0, 8192 and 16384.
         for(int Index = 0; Index < i_NumBlocks; ++Index)
         {
            addBlock(i_Length);
         }
      }
   }

   public void finishedAddingBlocks()
   {
      m_IsFinishedAddingBlocks = true;
   }

   public int getNumBlocks()
   {
      return m_Blocks.size();
   }

   public int getSize()
   {
      // Equals the sum of all block lengths since blocks are contiguous from 0; 0 with no blocks.
      return getNextUnusedAddress();
   }

   public int getBlockLength(int i_BlockNum)
   {
      return getBlock(i_BlockNum).getLength();
   }

   public int getBlockStart(int i_BlockNum)
   {
      return getBlock(i_BlockNum).getFirstByteAddress();
   }

   private int getNextUnusedAddress()
   {
      if(!m_Blocks.isEmpty())
      {
         Block LastBlock = (Block)m_Blocks.get(m_Blocks.size() - 1);
         return (LastBlock.getLastByteAddress() + 1);
      }
      return 0;
   }

   public boolean isValidFlashAddressRange(int i_address, int i_length)
   {
      // We only need to find the index of the first and last block that contains the address range.
      int firstBlock = getIndexOfBlockContainingAddress(i_address);
      if (firstBlock == -1)
      {
         return false;
      }
      int lastBlock = getIndexOfBlockContainingAddress(i_address + i_length - 1);
      if (lastBlock == -1)
      {
         return false;
      }

      // Now we just need to confirm that ALL blocks in this range are valid.
      for (int i = firstBlock; i <= lastBlock; i++)
      {
         if (!getBlock(i).isValid())
         {
            return false;
         }
      }

      // Everything checks out!
      return true;
   }

   /** Returns -1 if not found, otherwise the index of the block. */
   private int getIndexOfBlockContainingAddress(final int i_address)
   {
      int i = 0;
      // The index i advances with the iterator, so it matches the list position of the returned
      // block.
      for (Iterator it = m_Blocks.iterator(); it.hasNext(); i++)
      {
         Block block = (Block)it.next();
         if (block.getFirstByteAddress() <= i_address && block.getLastByteAddress() >= i_address)
         {
            return i;
         }
      }

      return -1;
   }

   private Block getBlock(int i_BlockNum)
   {
      assert(i_BlockNum >= 0 );
      assert(i_BlockNum <= m_Blocks.size() - 1);
      return (Block)m_Blocks.get(i_BlockNum);
   }

   public int getVirtualSerialFlashAddress()
   {
      return m_virtualSerialFlashAddress;
   }

   public void setVirtualSerialFlashAddress(int i_virtualSerialFlashAddress)
   {
      m_virtualSerialFlashAddress = i_virtualSerialFlashAddress;
   }

   public int getPhysicalSerialFlashSize()
   {
      // Zero means never set, so the full described size is reported instead.
      if (m_physicalSerialFlashSize == 0)
         return getSize();
      return m_physicalSerialFlashSize;
   }

   public void setPhysicalSerialFlashSize(int physicalSerialFlashSize)
   {
      m_physicalSerialFlashSize = physicalSerialFlashSize;
   }

   private class Block
   {
      private int m_Start;
      private int m_Length;
      private boolean m_isValid;

      public Block(int i_Start, int i_Length)
      {
         this(i_Start, i_Length, true);
      }

      public Block(int i_Start, int i_Length, boolean i_isValid)
      {
         // Checks apply only with assertions enabled.
         assert(i_Start >= 0);
         assert(i_Length > 0);
         m_Start = i_Start;
         m_Length = i_Length;
         m_isValid = i_isValid;
      }

      public int getFirstByteAddress()
      {
         return m_Start;
      }

      public int getLastByteAddress()
      {
         // Inclusive end: a block at 0 of length 8192 ends at 8191.
         return (m_Start + m_Length) - 1;
      }

      public int getLength()
      {
         return m_Length;
      }

      public boolean isValid()
      {
         return m_isValid;
      }
   }
}
