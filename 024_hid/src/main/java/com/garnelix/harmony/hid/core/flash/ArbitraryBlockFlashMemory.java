/*
 * Models a flash address space built from blocks of unequal length, laid end to end from address 0
 * in the order they are added. Callers first add blocks, either valid or marked invalid, and then
 * call finishedAddingBlocks; any add call after that is ignored. Size, block starts and block
 * lengths are then read from the block list. The range check maps both ends of a range to blocks
 * and rejects the range if any block it covers is invalid or if either end falls outside all
 * blocks.
 */
package com.garnelix.harmony.hid.core.flash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * class that handles arbitrary flash memory (not constant width blocks)
 *
 */
public class ArbitraryBlockFlashMemory implements IFlashMemory
{
    /**
     * Blocks are kept in address order, and each starts one past the previous block's last byte,
     * so the list has no gaps or overlaps.
     */
    private List m_Blocks = new ArrayList();
    private boolean m_IsFinishedAddingBlocks = false;
    
    public ArbitraryBlockFlashMemory()
    {
        // nothing to do here.        
    }
    
    public void addBlock( int i_Length )
    {
        // After finishedAddingBlocks this assert fires when assertions are enabled; with
        // assertions off the call does nothing.
        assert m_IsFinishedAddingBlocks == false;
        if( m_IsFinishedAddingBlocks == false )
        {
            m_Blocks.add( new Block( getNextUnusedAddress(), i_Length ) );
        }
    }
    
    public void addUnusedInvalidBlock( int i_Length )
    {
        assert m_IsFinishedAddingBlocks == false;
        if( m_IsFinishedAddingBlocks == false )
        {
            // Invalid blocks still take up address space, so later blocks start after them, but
            // any range touching one fails isValidFlashAddressRange.
            m_Blocks.add( new Block( getNextUnusedAddress(), i_Length, false ) );
        }
    }
    
    public void addMultipleBlocks( int i_NumBlocks, int i_Length )
    {
        assert m_IsFinishedAddingBlocks == false;
        if( m_IsFinishedAddingBlocks == false )
        {
            for( int Index = 0; Index < i_NumBlocks; Index++ )
            {
                // Each call appends after the previous block; for example, three blocks of 64
                // added to an empty list start at 0, 64 and 128.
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

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getSize()
     */
    public int getSize()
    {
        // Because blocks are contiguous from 0, the size is the next free address; for example,
        // blocks of 16384 and 8192 give 24576. Invalid blocks count toward the size.
        return getNextUnusedAddress();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getBlockLength(int)
     */
    public int getBlockLength( int i_BlockNum )
    {
        return getBlock( i_BlockNum ).getLength();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#getBlockStart(int)
     */
    public int getBlockStart( int i_BlockNum )
    {
        return getBlock( i_BlockNum ).getFirstByteAddress();
    }
    
    /**
     * Returns 0 for an empty list; otherwise returns the last block's last byte plus one.
     */
    private int getNextUnusedAddress()
    {
        // get end of last block
        if( m_Blocks.isEmpty() == false )
        {
            Block LastBlock = (Block)m_Blocks.get( m_Blocks.size() - 1 );
            return LastBlock.getLastByteAddress() + 1;
        }
        else
        {
            return 0;
        }
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.hid.core.flash.IFlashMemory#isValidFlashAddressRange(int, int)
     */
    public boolean isValidFlashAddressRange( int i_address, int i_length )
    {
    	int firstBlock = getIndexOfBlockContainingAddress( i_address );
    	if( firstBlock == -1 )
    	{
    		return false;
    	}

    	// The end address is address + length − 1. In the factory's 16 MB layout, the range
    	// (32760, 16) starts in 64-byte block 511 but ends in invalid block 512, so the loop
    	// returns false.
    	int lastBlock = getIndexOfBlockContainingAddress( i_address + i_length - 1 );
    	if( lastBlock == -1 )
    	{
    		return false;
    	}

    	for( int i=firstBlock; i <= lastBlock; i++ )
    	{
    		if( getBlock( i ).isValid() == false )
    		{
    			return false;
    		}
    	}

    	return true;
    }
    
    /**
     * Linear scan in address order; returns −1 for addresses below 0 or at or beyond getSize().
     */
    private int getIndexOfBlockContainingAddress( int i_address )
    {
    	int i=0;
    	for( Iterator iter = m_Blocks.iterator(); iter.hasNext(); )
    	{
    		Block block = (Block)iter.next();
    		if( (block.getFirstByteAddress() <= i_address) && (block.getLastByteAddress() >= i_address) )
    		{
    			return i;
    		}
    		i++;
    	}
    	
    	return -1;
    }
    
    private Block getBlock( int i_BlockNum )
    {
        // The index must be in 0..size−1; with assertions off, an out-of-range index makes
        // List.get throw IndexOutOfBoundsException.
        assert  i_BlockNum >= 0;
        assert  i_BlockNum <= (m_Blocks.size() - 1);
        return (Block)m_Blocks.get( i_BlockNum );
    }
    
    private class Block
    {
        private int m_Start;
        private int m_Length;
        private boolean m_isValid;
        
        public Block( int i_Start, int i_Length )
        {
        	this( i_Start, i_Length, true );
        }
        
        public Block( int i_Start, int i_Length, boolean i_isValid )
        {
            assert i_Start >= 0;
            // The length must be positive, so every block covers at least one byte and its last
            // address is never below its first.
            assert i_Length > 0;
            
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
            return m_Start + m_Length - 1;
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
