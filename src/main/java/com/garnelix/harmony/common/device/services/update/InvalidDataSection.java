package com.garnelix.harmony.common.device.services.update;

//
// Description: The first section of an update that the unit does not hold as it was written:
//              its offset in the update and the data read back from the unit.
//
public class InvalidDataSection
{
    private int    m_Offset;
    private byte[] m_Data;

    public InvalidDataSection( int i_Offset, byte[] i_Data )
    {
        m_Offset = i_Offset;
        m_Data = i_Data;
    }

    /**
     * @return the offset of the section in the update data
     */
    public int getOffset()
    {
        return m_Offset;
    }

    /**
     * @return the data read back from the unit for this section
     */
    public byte[] getData()
    {
        return m_Data;
    }
}
