/*
 * Models a flash address space as an ordered list of blocks of any length, each marked usable or
 * not, starting at address 0. Callers append blocks in address order with the add methods and then
 * call finishedAddingBlocks to seal the layout. Each new block starts one byte past the end of the
 * last, so the end of the list is also the total size. Range checks find blocks by a linear scan
 * and reject any range that touches an unusable block.
 */
package com.garnelix.harmony.hid.core.flash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IFlashMemory with blocks of arbitrary size.
 */
public class ArbitraryBlockFlashMemory implements IFlashMemory
{
	/**
	 * Blocks are kept in ascending address order with no gaps; unused address space is held by
	 * invalid blocks rather than left out.
	 */
	private List    m_Blocks = new ArrayList();
	private boolean m_IsFinishedAddingBlocks = false;
	
	/**
	 * Stays 0 until set, which suits layouts with no separate serial area.
	 */
	private int m_virtualSerialFlashAddress;
	private int m_physicalSerialFlashSize;

	/**
	 * Appends a valid block at the current end. Once the layout is sealed, the call is ignored,
	 * and it also trips the assertion when assertions are enabled.
	 */
	public void addBlock( int i_Length )
	{
		assert(!m_IsFinishedAddingBlocks);

		if( !m_IsFinishedAddingBlocks )
		{
			m_Blocks.add( new Block( getNextUnusedAddress(), i_Length  ) );
		}
	}

	/**
	 * Padding block: it takes up address space so that later blocks start at the right address,
	 * but any range touching it fails isValidFlashAddressRange.
	 */
	public void addUnusedInvalidBlock( int i_Length )
	{
		assert(!m_IsFinishedAddingBlocks);

		if( !m_IsFinishedAddingBlocks )
		{
			m_Blocks.add( new Block( getNextUnusedAddress(), i_Length, false  ) );
		}
	}

	public void addMultipleBlocks( int i_NumBlocks, int i_Length )
	{
		assert(!m_IsFinishedAddingBlocks);

		if( !m_IsFinishedAddingBlocks )
		{
			for( int Index = 0; Index < i_NumBlocks; Index++ )
			{
				addBlock( i_Length );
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
		return getNextUnusedAddress();
	}

	public int getBlockLength( int i_BlockNum )
	{
		return getBlock( i_BlockNum ).getLength();
	}

	public int getBlockStart( int i_BlockNum )
	{
		return getBlock( i_BlockNum ).getFirstByteAddress();
	}

	/**
	 * Blocks are contiguous from 0, so the last block's end plus one is both the next start and
	 * the total size; an empty list gives 0.
	 */
	private int getNextUnusedAddress()
	{
		if( !m_Blocks.isEmpty() )
		{
			Block LastBlock = (Block) m_Blocks.get( m_Blocks.size()-1 );
			return (LastBlock.getLastByteAddress() + 1);
		}

		return 0;
	}

	/**
	 * Example: with 512 blocks of 64 bytes followed by an invalid block, address 0x7FC0 with
	 * length 0x80 ends at 0x803F, inside the invalid block, so the result is false. An address
	 * outside every block gives -1 and false.
	 */
	public boolean isValidFlashAddressRange(int i_address, int i_length){
		int firstBlock = getIndexOfBlockContainingAddress(i_address);
		if(firstBlock == -1)return false;
		int lastBlock = getIndexOfBlockContainingAddress((i_address + i_length) - 1);
		if(lastBlock == -1)return false;

		for(int i = firstBlock; i <= lastBlock; i++){
			if(!getBlock(i).isValid())return false;
		}

		return true;
	}

	/**
	 * Returns a list index, not an address, so the caller can walk the blocks between two indices.
	 */
	private int getIndexOfBlockContainingAddress(int i_address){
		int retVal = 0;

		Iterator iter = m_Blocks.iterator(); 
		while ( iter.hasNext() ){
			Block lBlock = (Block) iter.next();
			if(lBlock.getFirstByteAddress() <= i_address &&
					lBlock.getLastByteAddress() >= i_address) return retVal;
			retVal++;
		}
		
		return -1;
	}
    
	private Block getBlock( int i_BlockNum )
	{
		assert( i_BlockNum >= 0 );
		assert( i_BlockNum <= m_Blocks.size() - 1 );

		return (Block) m_Blocks.get( i_BlockNum );
	}

	/** Get the virtual address of the serial flash area of the memory.
	 */
	public int getVirtualSerialFlashAddress() {
		return m_virtualSerialFlashAddress;
	}
	
	/** Set the virtual address of the serial flash area.
	 * 
	 * Default value: 0 (for devices with no serial flash).
	 * 
	 * @param i_virtualSerialFlashAddress virtual address
	 */
	public void setVirtualSerialFlashAddress(int i_virtualSerialFlashAddress) {
		m_virtualSerialFlashAddress = i_virtualSerialFlashAddress;
	}

	/** Get the size of the serial flash area.
	 * 
	 * The default value is the full size of the flash area for devices with no serial flash
	 * area.
	 * 
	 * @return size of the serial flash area
	 */
	public int getPhysicalSerialFlashSize() {
		// Zero means the value was never set, so the size of the whole address space is reported
		// instead.
		return (m_physicalSerialFlashSize == 0 ? getSize() : m_physicalSerialFlashSize);
	}
	
	public void setPhysicalSerialFlashSize(int physicalSerialFlashSize) {
		m_physicalSerialFlashSize = physicalSerialFlashSize;
	}

	private class Block
	{
		private int m_Start;
		private int m_Length;
		private boolean m_isValid;

		public Block( int i_Start, int i_Length )
		{
			this(i_Start, i_Length, true); //valid by default
		}

		public Block( int i_Start, int i_Length, boolean i_isValid )
		{
			assert( i_Start  >= 0 );
			assert( i_Length > 0 );

			m_Start  = i_Start;
			m_Length = i_Length;
			m_isValid = i_isValid;
		}

		public int getFirstByteAddress()
		{
			return m_Start;
		}

		public int getLastByteAddress()
		{
			return (m_Start + m_Length - 1);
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
