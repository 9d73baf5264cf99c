package com.garnelix.harmony.hid.core.flash;

/**
 * IFlashMemory with blocks that are the same size.
 */
public class FixedBlockFlashMemory implements IFlashMemory
{
	private int m_NumBlocks  = 0;
	private int m_BlockSize  = 0;

	public FixedBlockFlashMemory( int i_NumBlocks, int i_BlockSize )
	{
		assert(  (i_NumBlocks > 0) );
		assert(  (i_BlockSize > 0 ) );

		m_NumBlocks  = i_NumBlocks;
		m_BlockSize  = i_BlockSize;
	}

	public int getNumBlocks()
	{
		assert(  m_NumBlocks > 0 );
		return m_NumBlocks;
	}

	public int getSize()
	{
		assert(  m_NumBlocks > 0 );
		assert(  m_BlockSize > 0 );

		return (m_NumBlocks * m_BlockSize);
	}

	/**
	 * Every block has the same length, so the block number is not checked.
	 */
	public int getBlockLength( int i_BlockNum )
	{
		assert(  m_BlockSize > 0 );
		return (m_BlockSize);
	}

	public int getBlockStart( int i_BlockNum )
	{
		assert(  (i_BlockNum >= 0) );
		assert(  (i_BlockNum < m_NumBlocks) );
		assert(  (m_BlockSize > 0) );

		// Example: block 3 with 4K blocks starts at 4096 * 3 = 12288.
		return (m_BlockSize * i_BlockNum);
	}

	/**
	 * This checks bounds only. Fixed block memory has no invalid blocks, so any range within
	 * 0..getSize()-1 passes.
	 */
	public boolean isValidFlashAddressRange(int address, int length)
	{
		int flashStart = 0;
		
		if(address < flashStart)
		{
			return false;
		}
		
		if( (address + length - 1) >= (flashStart + getSize()) )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return 0 for fixed block device.
	 */
	public int getVirtualSerialFlashAddress() {
		return 0;
	}

	/** For fixed block device, serial flash is expected to be the same size as the flash,
	 * so simply returns flash size.
	 * 
	 * @return flash memory size
	 */
	public int getPhysicalSerialFlashSize() {
		return getSize();
	}
}
