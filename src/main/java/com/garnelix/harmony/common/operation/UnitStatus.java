package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.unit.Unit;

/**
 * State of a unit shared by the operations that run on it: the current unit object
 * (null while the unit is disconnected), whether it is disconnected, and how many
 * operations use this status. Operations wait on this object for the unit.
 */
class UnitStatus
{
    private Unit m_Unit;
    private boolean m_Disconnected;
    /**
     * This counts the operations that use this status. Each addRefCount needs one matching
     * removeRefCount, and nothing here bounds the count.
     */
    private int m_RefCount;

    /**
     * @param unit      the unit
     * @param connected whether the unit is connected
     */
    public UnitStatus(Unit unit, boolean connected)
    {
        m_Unit = unit;
        // The flag is stored inverted. A status created for a connected unit starts with
        // m_Disconnected false.
        m_Disconnected = !connected;
        m_RefCount = 0;
    }

    public Unit getUnit()
    {
        return m_Unit;
    }

    public void setUnit(Unit unit)
    {
        m_Unit = unit;
    }

    public boolean isDisconnected()
    {
        return m_Disconnected;
    }

    public void setDisconnected(boolean disconnected)
    {
        m_Disconnected = disconnected;
    }

    public void addRefCount()
    {
        m_RefCount++;
    }

    public void removeRefCount()
    {
        m_RefCount--;
    }

    public int getRefCount()
    {
        return m_RefCount;
    }
}
