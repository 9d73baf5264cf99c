/*
 * Declares what a device system service offers: SystemInfo, the interface list and per-interface
 * support, get and set for the GUID, unit name and location, and region ids and versions. Every
 * call may fail with ServiceException.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.common.services.ServiceException;

public interface ISystemService
{

    public abstract SystemInfo getSystemInfo()
        throws ServiceException;

    public abstract byte[] getInterfaceList()
        throws ServiceException;

    public abstract boolean isInterfaceSupported(int i)
        throws ServiceException;

    public abstract GUID getGUID()
        throws ServiceException;

    public abstract void setGUID(GUID guid)
        throws ServiceException;

    public abstract String getUnitName()
        throws ServiceException;

    public abstract void setUnitName(String s)
        throws ServiceException;

    public abstract String getLocation()
        throws ServiceException;

    public abstract void setLocation(String s)
        throws ServiceException;

    public abstract byte[] getRegionIds(byte byte0)
        throws ServiceException;

    public abstract int getRegionVersion(byte byte0)
        throws ServiceException;

    /**
     * Byte-typed flags whose type matches the byte parameter of getRegionIds and getRegionVersion.
     */
    public static final byte GET_REGION_FLAG_ALL_REGIONS = 0;
    public static final byte GET_REGION_FLAG_FIRMWARE_REGIONS = 1;
}
