/*
 * Fixed set of named unit kinds, compared by name and printed as that name.
 */
package com.garnelix.harmony.common.unit;

public class UnitType
{
	public static final UnitType UNKNOWN = new UnitType("Unknown");
	public static final UnitType REMOTE = new UnitType("Remote");
	public static final UnitType WIRELESS_EXTENDER = new UnitType("WirelessExtender");
	public static final UnitType PC_TRANSCEIVER = new UnitType("PcTransceiver");

	private String m_type;
	
	/**
	 * Private, so the four constants above are the only instances this class creates.
	 */
	private UnitType(String type)
	{
		m_type = type;
	}

	public String getName()
	{
		return m_type;
	}
	
	public String toString()
	{
		return getName();
	}

	/**
	 * Two instances with the same name count as equal; hashCode uses that same name to stay
	 * consistent.
	 */
	public boolean equals(Object aThat)
	{
		if ( this == aThat ) return true;
		if ( aThat == null || aThat.getClass() != this.getClass() ) return false;
		
		UnitType that = (UnitType)aThat;
		
		return this.getName().equals(that.getName());
	}
	
	public int hashCode()
	{
		return this.getName().hashCode();
	}
}
