/*
 * Models flash as a count of equal-sized blocks starting at address 0, so size, block starts and
 * the range check are computed by multiplication without a block list. The constructor sets both
 * values, and nothing changes them afterwards.
 */
package com.garnelix.harmony.hid.core.flash;

/**
 * This class is used to represent flash memory that is composed of a number of fixed size blocks
 *
 */
public class FixedBlockFlashMemory implements IFlashMemory
{
    private int m_NumBlocks = 0;
    private int m_BlockSize = 0;
    
    public FixedBlockFlashMemory(int i_NumBlocks, int i_BlockSize )
    {
        assert i_NumBlocks > 0;
        assert i_BlockSize > 0;
        
        m_NumBlocks = i_NumBlocks;
        m_BlockSize = i_BlockSize;
    }
    
    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getNumBlocks()
     */
    public int getNumBlocks()
    {
        assert m_NumBlocks > 0;
        
        return m_NumBlocks;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getSize()
     */
    public int getSize()
    {
        assert m_NumBlocks > 0;
        assert m_BlockSize > 0;
        return (m_BlockSize * m_NumBlocks);
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getBlockLength(int)
     */
    public int getBlockLength( int i_BlockNum )
    {
        // Every block has the same length, so the block number is not consulted.
        assert m_BlockSize > 0;
        return m_BlockSize;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getBlockStart(int)
     */
    public int getBlockStart( int i_BlockNum )
    {
        assert i_BlockNum >= 0;
        assert i_BlockNum < m_NumBlocks;
        assert m_BlockSize > 0;
        
        // For example, with 0x1000-byte blocks, block 3 starts at 0x3000.
        return (m_BlockSize * i_BlockNum);
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#isValidFlashAddressRange(int, int)
     */
    public boolean isValidFlashAddressRange( int address, int length )
    {
    	if( address < 0 )
    	{
    		return false;
    	}
    	// Only the bounds are checked. With 256 × 0x1000 = 1048576 bytes, address 0xFF000 with
    	// length 0x1000 ends at 0xFFFFF and passes, while length 0x1001 reaches 0x100000 and
    	// fails.
    	if( (address + length - 1) >= getSize() )
    	{
    		return false;
    	}
    	
    	return true;
    }
}
