/*
 * Declares the system-level operations a device offers: system info and the list of supported
 * interfaces, reading and writing the GUID, unit name and location, region ids and versions,
 * battery level, a hardware flag, the manufacturing id string, and the license steps. Every method
 * may throw ServiceException. Its constants are implicitly public, static and final.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * 
 * This interface defines the system service.
 *
 */

public interface ISystemService
{
   /**
    * These name the two boolean values so results can be written as implemented or not
    * implemented.
    */
   boolean METHOD_IMPLEMENTED = true;
   boolean METHOD_NOT_IMPLEMENTED = false;


   public SystemInfo getSystemInfo() throws ServiceException ;


   public byte[] getInterfaceList() throws ServiceException;


   public boolean isInterfaceSupported(int i_InterfaceId) throws ServiceException;


   public GUID getGUID() throws ServiceException;


   public void setGUID(GUID i_Guid) throws ServiceException;


   public String getUnitName() throws ServiceException;


   public void setUnitName(String unitName) throws ServiceException;


   public String getLocation() throws ServiceException;


   public void setLocation(String location) throws ServiceException;


   /**
    * The GET_REGION_FLAG constants below are byte values of the same type as this parameter.
    */
   public byte[] getRegionIds(byte i_Flag) throws ServiceException;


   public String getRegionVersion(byte i_RegionId) throws ServiceException;


   public int getBatteryLevel() throws ServiceException;


   public boolean isHardwareFlagSet() throws ServiceException;


   public String getManufactoringIdString() throws ServiceException;


   public boolean beforeWriteLicense() throws ServiceException;


   public boolean eraseLicense(ProgressContext i_ProgressContext) throws ServiceException;


   public static final byte GET_REGION_FLAG_ALL_REGIONS = 0;
   public static final byte GET_REGION_FLAG_FIRMWARE_REGIONS = 1;
   /**
    * These two are small index values, while HARDWARE_ACCELERATOR_FLAG below is a bit mask; the
    * two kinds are separate.
    */
   public static final int HARDWARE_FEATURE_DETAIL_ACCELERATOR = 0;
   public static final int HARDWARE_FEATURE_DETAIL_BATTERY = 1;
   public static final int HARDWARE_ACCELERATOR_FLAG = 0x00000001;
}
