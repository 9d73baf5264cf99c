package com.garnelix.harmony.hid.core.flash;

/**
 * Addresses are byte offsets from 0, and blocks are numbered from 0 to getNumBlocks() − 1.
 */
public interface IFlashMemory
{

    int getNumBlocks();

    int getSize();

    int getBlockLength( int blockNum );

    int getBlockStart( int blockNum );


    /**
     * Returns true if the specified address range is able to processed.
     * Returns false if any address in the specified range will be shifted when written to flash memory.
     * 
     * @param i_address
     * @param i_length
     */
    public boolean isValidFlashAddressRange( int i_address, int i_length );
}
