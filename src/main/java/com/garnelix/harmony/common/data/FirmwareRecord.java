/*
 * Holds one firmware step: a name, a FirmwareType, an address, and either a byte payload or a
 * single int value, plus whether a reset follows. The public constructors all run the private one,
 * then set either data or value, so the other field keeps its default (null data or zero value).
 * validate is the check a caller runs before using a record, and the setters let a record's name,
 * type and data change afterwards.
 */
package com.garnelix.harmony.common.data;

import com.garnelix.harmony.common.services.ServiceException;

//
// Description: Represents a firmware record.
//
// --------------------------------------------------------------------------------
public class FirmwareRecord
{
    // ----------------------------------------------------------------------------
    private String          m_Name ;
    private FirmwareType    m_FirmwareType; 
    private int             m_Address;
    private byte[]          m_Data;
    private int             m_Value ;
    private boolean         m_ResetRequired;

    // ----------------------------------------------------------------------------
    public FirmwareRecord(String name, FirmwareType firmwareType, byte[] data, boolean i_ResetRequired)
    {
        // -1 marks a record that carries no address.
        this(name, firmwareType, -1, data, i_ResetRequired);
    }

    // ----------------------------------------------------------------------------
    public FirmwareRecord(String name, FirmwareType firmwareType, int address, byte[] data, boolean i_ResetRequired)
    {
        this(name, firmwareType, address, i_ResetRequired) ;
        // Only data records set m_Data; value records keep it null.
        m_Data = data;
    }

    // ----------------------------------------------------------------------------
    public FirmwareRecord(String name, FirmwareType firmwareType, int address, int value, boolean i_ResetRequired)
    {
        this(name, firmwareType, address, i_ResetRequired) ;
        // m_Value stays 0 for data records, so getValue cannot tell an explicit zero from no
        // value.
        m_Value = value ;
    }

    // ----------------------------------------------------------------------------
    private FirmwareRecord(String name, FirmwareType firmwareType, int address, boolean i_ResetRequired)
    {
        m_Name = name ;
        m_FirmwareType = firmwareType;
        m_Address = address;
        m_ResetRequired = i_ResetRequired;
    }
    
    // ----------------------------------------------------------------------------
    public String getName()
    {
        return m_Name ;
    }

    // ----------------------------------------------------------------------------
    public FirmwareType getFirmwareType()
    {
        return m_FirmwareType;
    }
    
    // ----------------------------------------------------------------------------
    public boolean isResetRequired()
    {
        return m_ResetRequired;
    }

    // ----------------------------------------------------------------------------
    public int getAddress()
    {
        return m_Address;
    }
    
    // ----------------------------------------------------------------------------
    public int getValue()
    {
        return m_Value ;
    }
    
    // ----------------------------------------------------------------------------
    public byte[] getData()
    {
        return m_Data;
    }
    
    // ----------------------------------------------------------------------------
    public void setData(byte[] i_data)
    {
        m_Data = i_data;
    }
    
    // ----------------------------------------------------------------------------
    public void setName(String i_name)
    {
        m_Name = i_name ;
    }

    // ----------------------------------------------------------------------------
    public void setFirmwareType(FirmwareType type)
    {
        m_FirmwareType = type ;
    }
    
    /**
     * Checks that the record has a type and, for region records, data.
     */
    public void validate() throws ServiceException
    {
        if(m_FirmwareType == null) 
        { 
            throw new ServiceException("NullFirmwareType"); 
        }

        // A non-negative region id marks a type that writes a region and so needs a payload; a
        // value record of such a type fails here because its data is null.
        if (m_FirmwareType.getRegionId() >= 0)
        {
            if(m_Data == null) 
            { 
                // For region 2 with no data the message is "NullFirmwareData (region 2)".
                throw new ServiceException(
                        new StringBuffer(64).append("NullFirmwareData (region ").append(m_FirmwareType.getRegionId()).append(")").toString()); 
            }
        }
    }

}
