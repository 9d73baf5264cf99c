/*
 * Declares the operations a device system service offers: reading its SystemInfo and interface
 * list, testing one interface id, and reading and writing its GUID, unit name and location, each
 * able to throw ServiceException.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.common.services.ServiceException;

public interface ISystemService
{
  public abstract SystemInfo getSystemInfo() throws ServiceException;
  public abstract byte[] getInterfaceList() throws ServiceException;
  public boolean isInterfaceSupported(int interfaceId) throws ServiceException;
  public abstract GUID getGUID() throws ServiceException;
  public abstract void setGUID(GUID guid) throws ServiceException;
  public abstract String getUnitName() throws ServiceException;
  public abstract void setUnitName(String unitName) throws ServiceException;
  public abstract String getLocation() throws ServiceException;
  public abstract void setLocation(String location) throws ServiceException;
}
