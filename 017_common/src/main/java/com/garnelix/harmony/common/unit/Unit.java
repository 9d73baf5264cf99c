/*
 * Represents one connected device unit: it holds the unit's USB identity, its device token and the
 * service managers used to query it. Initialization is handed to one IUnitFactory shared by every
 * unit, which is picked from /unit.properties on first use, or a DummyUnitFactory if none can be
 * built. Once a service manager is set, the GUID, SystemInfo and a version XML element are fetched
 * through the ISystemService proxy and cached. These getters synchronize on the unit, which is
 * also the monitor that setBusy notifies.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.comm.SerialPort;

import org.dom4j.Element;

public class Unit implements IUnit
{
	private ServiceManager m_serviceManager = null;
	private ServiceManager m_zwaveServiceManager = null;
	private IUsbDeviceToken m_token = null;
	/**
	 * Vendor, product, path, architecture and skin are only filled in by initialize(IUsbDevice); a
	 * unit initialized from a serial port keeps 0 and an empty path here.
	 */
	private int m_VendorID;
	private int m_ProductID;
	private int m_SkinId;
	private int m_ArchitectureId;
	private String m_UsbDevicePath = "";
	/**
	 * Every new unit starts as REMOTE until setUnitType changes it; isWirelessExtender compares
	 * against this value.
	 */
	private UnitType m_UnitType = UnitType.REMOTE;
	private GUID m_GUID;
	private Element m_versionInformation = null;
	private SystemInfo m_systemInfo = null;

	/**
	 * Shared by all units; it is built lazily by getUnitFactory and then reused.
	 */
	private static IUnitFactory UNIT_FACTORY;

	/**
	 * Stays false until the owner calls setInitialized(true); UnitManager does that only after
	 * initialize returns true, and getUnits hides units where it is false.
	 */
	private boolean mInitialized;
	private boolean m_Busy = false;
	

	public Unit()
	{
		mInitialized = false;
	}

	public IUsbDeviceToken getToken()
	{
		return m_token;
	}

	public void setToken(IUsbDeviceToken token)
	{
		m_token = token;
	}

	public boolean isInitialized()
	{
		return mInitialized;
	}

	public void setInitialized(boolean initialized)
	{
		mInitialized = initialized;
	}
	
	public int getSkinId()
	{
		return m_SkinId;
	}

	public void setSkinId(int skinId)
	{
		m_SkinId = skinId;
	}

	public int getArchitectureId()
	{
		return m_ArchitectureId;
	}

	public void setArchitectureId(int architectureId)
	{
		m_ArchitectureId = architectureId;
	}

	public int getProductID()
	{
		return m_ProductID;
	}
	
	public int getVendorID()
	{
		return m_VendorID;
	}

	public String getUsbDevicePath()
	{
		return m_UsbDevicePath;
	}

	public synchronized GUID getGUID() throws ServiceException {
        return getGUID(true);
    }

	/**
	 * Asks the unit again only when nothing valid is cached and forceToAskUnit is true; with false
	 * it returns the cached value, which may be null or invalid. The ISystemService class object
	 * is looked up once and kept in systemServiceClass.
	 */
	public synchronized GUID getGUID(boolean forceToAskUnit) throws ServiceException {
		if ((m_GUID == null || GUID.isInvalidGUID(m_GUID)) && forceToAskUnit) {
			ISystemService systemProxy = (ISystemService) getService(systemServiceClass == null ? (systemServiceClass = classForName("com.garnelix.harmony.common.device.services.system.ISystemService")) : systemServiceClass);
			if (systemProxy != null) {
			    m_GUID = systemProxy.getGUID();
			}
	    }
	    return m_GUID;
    }

	/**
	 * The first non-null result is cached for the unit's lifetime, so later firmware changes are
	 * not seen. If the proxy is null, it returns null and tries again on the next call.
	 */
	public synchronized SystemInfo getSystemInfo() throws ServiceException {
		if (m_systemInfo != null) {
			return m_systemInfo;
		}
		ISystemService systemProxy = (ISystemService) getService(systemServiceClass == null ? (systemServiceClass = classForName("com.garnelix.harmony.common.device.services.system.ISystemService")) : systemServiceClass);
		if (systemProxy != null) {
		    m_systemInfo = systemProxy.getSystemInfo();
		    // Stamps the USB IDs recorded by initialize(IUsbDevice) onto the unit's own report, so
		    // they are 0 for a serial-port unit.
		    m_systemInfo.setUsbProductId(getProductID());
		    m_systemInfo.setUsbVendorId(getVendorID());
		}
		return m_systemInfo;
	}

	/**
	 * Built once from getSystemInfo and a forced getGUID, then cached; both calls go through
	 * getService, so a service manager must be set first.
	 */
	public synchronized Element getVersionXml() throws ServiceException {
		if (m_versionInformation != null) {
			return m_versionInformation;
		}
		SystemInfo systemInfo = getSystemInfo();
		Element data = null;
		String guid = getGUID().toString();

		data = DomUtil.newXmlDocument("EASYZAPPERDATA");
		Element pVersionInfo = DomUtil.appendXmlChild(data, "VERSIONINFORMATION");
		Element pVersion = DomUtil.appendXmlChild(pVersionInfo, "VERSION");
		DomUtil.setXmlValue(pVersion, "SOFTWARE", systemInfo.getFriendlyFirmwareRevision());
		DomUtil.setXmlValue(pVersion, "SOFTWARETYPE", String.valueOf(systemInfo.getFirmwareType()));
		DomUtil.setXmlValue(pVersion, "ID", guid);
		DomUtil.setXmlValue(pVersion, "BOARD", String.valueOf(systemInfo.getFriendlyBoardRevision()));
		DomUtil.setXmlValue(pVersion, "FLASH", systemInfo.getFriendlyFlashId());
		// The same product type value is written to both the PROTOCOL and the ARCHITECTURE
		// elements.
		int architectureId = systemInfo.getProductType();
		DomUtil.setXmlValue(pVersion, "PROTOCOL", String.valueOf(architectureId));
		DomUtil.setXmlValue(pVersion, "ARCHITECTURE", String.valueOf(architectureId));
		DomUtil.setXmlValue(pVersion, "SKIN", String.valueOf(systemInfo.getSkin()));
		DomUtil.setXmlValue(pVersion, "HARDWAREREVISION", String.valueOf(systemInfo.getFriendlyHardwareRevision()));
		DomUtil.setXmlValue(pVersion, "FIRMWAREREVISION", String.valueOf(systemInfo.getFriendlyFirmwareRevision()));
		
		m_versionInformation = data;
		return data;
	}

		
	public synchronized boolean isBusy()
	{
		return m_Busy;
	}
	
	/**
	 * Wakes one thread waiting on this unit's monitor, so a waiter can recheck isBusy after the
	 * flag changes.
	 */
	public synchronized void setBusy(boolean busy)
	{
		m_Busy = busy;
		notify();
	}

	/**
	 * Lazy creation keeps the properties lookup and reflection out of class loading; the result is
	 * kept in UNIT_FACTORY for all later units.
	 */
	protected static IUnitFactory getUnitFactory()
	{
		if(UNIT_FACTORY == null)
		{
			UNIT_FACTORY = createUnitFactory();
		}
		return UNIT_FACTORY;
	}
	
	protected static IUnitFactory createUnitFactory()
	{
		IUnitFactory factory = null;
		
		// The resource is resolved through IUnitFactory's class, and the leading slash makes the
		// path absolute, so unit.properties must sit at the classpath root.
		InputStream is = (unitFactoryClass == null ? (unitFactoryClass = classForName("com.garnelix.harmony.common.unit.IUnitFactory")) : unitFactoryClass).getResourceAsStream("/unit.properties");
		if(is != null)
		{
			Properties props = new Properties();
			try
			{
				props.load(is);
				String factoryClassName = (String)props.get("unit.UnitFactory");
				Class factoryClass = Class.forName(factoryClassName);
				Constructor constructor = factoryClass.getDeclaredConstructor();
				try
				{
					factory = (IUnitFactory)constructor.newInstance();
				}
				catch(IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch(InstantiationException e)
				{
					e.printStackTrace();
				}
				catch(IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch(InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
			catch(IOException e)
			{
				//log a warning ?
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(SecurityException e)
			{
				//log a warning ?
			}
			catch(NoSuchMethodException e)
			{
				//log a warning ?
			}
		}
		
		// Any failure above leaves factory null, and a DummyUnitFactory is used, so callers never
		// get null.
		if(factory == null)
		{
			factory = new DummyUnitFactory();
		}
		return factory;
	}

	/**
	 * Asserts that no service manager was assigned yet, then leaves the whole setup to the shared
	 * factory.
	 */
	public boolean initialize(SerialPort serialPort)
	{
		assert m_serviceManager == null;
		IUnitFactory unitFactory = getUnitFactory();
		return unitFactory.initialize(this, serialPort);
	}

	/**
	 * The USB identity is copied before the factory runs, so the factory and later getSystemInfo
	 * calls can read it.
	 */
	public boolean initialize(IUsbDevice usbDevice)
	{
		assert m_serviceManager == null;
		m_ProductID = usbDevice.getUsbProductId();
	    // upper byte of the version number represents the "Architecture" number
	  	m_ArchitectureId = getHiByte(usbDevice.getUsbVersionNumber());
	    // lower byte of the version number represents the "Skin" id
	    m_SkinId = getLoByte(usbDevice.getUsbVersionNumber());
	    m_UsbDevicePath = usbDevice.getUsbDevicePath();
	    m_VendorID = usbDevice.getUsbVendorId();

        IUnitFactory unitFactory = getUnitFactory();
		return unitFactory.initialize(this, usbDevice);
	}

    /**
     * Example: version 0x0305 gives 0x0305 >> 8 = 3 and 0x0305 & 0xFF = 5, so architecture is 3
     * and skin is 5.
     */
    private int getHiByte(int i_Value)
    {
    	int returnValue = (i_Value >> 8 & 0xFF);
        return returnValue;
    }

    private int getLoByte(int i_Value)
    {
    	int returnValue = (i_Value & 0xFF);
        return returnValue;
    }

    /**
     * Asserts that setServiceManager has already been called; every system-service lookup in this
     * class goes through here.
     */
    public IService getService(Class i_Class)
    {
    	assert m_serviceManager != null;
    	return m_serviceManager.getService(i_Class);
    }

    public ServiceManager getServiceManager()
    {
    	return m_serviceManager;
    }

    public void setServiceManager(ServiceManager i_ServiceManager)
    {
    	m_serviceManager = i_ServiceManager;
    }
    
    ServiceManager getZwaveServiceManager()
	{
		return m_zwaveServiceManager;
	}

	public void setZwaveServiceManager(ServiceManager i_ServiceManager)
	{
		m_zwaveServiceManager = i_ServiceManager;
	}

	public UnitType getUnitType() {
		return m_UnitType;
	}

	public void setUnitType(UnitType type) {
		m_UnitType = type;
	}

	public boolean isWirelessExtender() {
		return m_UnitType.equals(UnitType.WIRELESS_EXTENDER);
	}

	static Class systemServiceClass;
	static Class unitFactoryClass;
	static Class unitClass;

	/**
	 * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the cause kept, so
	 * the lazy class lookups need no try blocks.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
