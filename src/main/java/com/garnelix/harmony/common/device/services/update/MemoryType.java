package com.garnelix.harmony.common.device.services.update;

//
// Description: The kinds of memory of the unit that a single value can be written to.
//
public class MemoryType
{
    public static final MemoryType PROGRAM_MEMORY = new MemoryType( "Program" );
    public static final MemoryType FLASH_MEMORY   = new MemoryType( "Flash" );
    public static final MemoryType EEPROM_MEMORY  = new MemoryType( "Eeprom" );

    private String m_Name;

    private MemoryType( String i_Name )
    {
        m_Name = i_Name;
    }

    public String toString()
    {
        return m_Name;
    }
}
