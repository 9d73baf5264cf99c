package com.garnelix.harmony.common.device.services.architecture;

/**
 * This class represents a range of addresses in the memory of the unit. <br>
 * A range is given by its start address and its size in bytes.
 */
public class AddressRange {

    /**
     * This <code>int</code> represents the first address of the range.
     */
    private int m_Start;

    /**
     * This <code>int</code> represents the number of bytes in the range.
     */
    private int m_Size;

    /**
     * Creates a range of addresses.
     * 
     * @param start
     *            The first address of the range.
     * @param size
     *            The number of bytes in the range.
     */
    public AddressRange(int start, int size) {
        // Stored as given: neither start nor size is checked, so a zero or negative size is kept.
        m_Start = start;
        m_Size = size;
    }

    /**
     * @return Returns the first address of the range.
     */
    public int getStart() {
        // No setters exist, so a range never changes after construction.
        return m_Start;
    }

    /**
     * @return Returns the number of bytes in the range.
     */
    public int getSize() {
        return m_Size;
    }
}
