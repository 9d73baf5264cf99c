/*
 * Represents one connected unit, built from a USB device's ids, path and version number. It asks
 * the unit for identity data (GUID, system info, Z-Wave home and node ids, manufacturing PID)
 * through services looked up in an attached ServiceManager, and caches each value.
 * setServiceManager must have been called before any getter that queries the unit, since
 * getService reads that manager directly. getVersionXml builds one XML tree from these cached
 * values and keeps it after the first build. The unit factory used by initialize is chosen once
 * per process from a properties resource, falling back to DummyUnitFactory when none can be built.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.zwave.IZwaveSerialService;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Unit implements IUnit
{
	private static final Logger LOGGER = Logger.getLogger(Unit.class);
	/**
	 * Marks the architecture as unknown; getSystemInfo only overwrites the architecture while it
	 * still holds this value, so an id already parsed from the USB version number is kept.
	 */
	private static int INVALID_ARCHITECTURE_ID = -1;
	/**
	 * Cached and returned by getManufactoringPID when asking the unit fails with anything other
	 * than UnsupportedOperationException.
	 */
	public static String INVALID_MANUFACTORING_PID = "FF";
	/**
	 * Cached and returned by getManufactoringPID when the unit throws
	 * UnsupportedOperationException for that request.
	 */
	public static String EMPTY_MANUFACTORING_PID = "";
	
	public static Integer		SKIN_GIN				= new Integer(54);
	public static Integer		SKIN_MOLSON_C2	= new Integer(66);
	public static Integer		SKIN_MOLSON_M1	= new Integer(71);
	public static Integer		SKIN_MOLSON_M2	= new Integer(72);
	/**
	 * Skin ids that parseSkinId accepts from a BCD-format USB version number; filled by the static
	 * block below.
	 */
	public static Set				BCD_SKINS				= new HashSet();

	private IUsbDeviceToken m_token;
	
	private int m_VendorID;
	private int m_ProductID;
	private int m_skinId;
	private int m_ArchitectureId = INVALID_ARCHITECTURE_ID;
	private String m_Board;
	
	private String m_UsbDevicePath = "";
	private String m_UsbDeviceID = "";

	private UnitType m_UnitType = UnitType.REMOTE;
	private int m_homeId = -1;  // -1 (0xffffffff) until read from the unit
	private byte m_nodeId = -1; // -1 (0xff) until read from the unit

	/**
	 * Null until fetched by getGUID(true) or set through setCachedGUID; toString and getCachedGUID
	 * read it without asking the unit.
	 */
	private GUID m_cachedGUID;

	private SessionKey m_SessionKey;
	/**
	 * Created only in getGUID(true) right after a GUID is fetched, so getUnitKey returns null
	 * until then.
	 */
	private UnitKey m_UnitKey;

	/**
	 * Root of the XML built by getVersionXml; once set, later calls return it unchanged even if
	 * the cached fields change.
	 */
	private Element m_versionInformation = null;
	private SystemInfo m_systemInfo = null;
	
	/**
	 * Null means the unit has not been asked yet; after a failure it holds one of the two
	 * constants above and is not asked again.
	 */
	private String m_ManufactoringPID = null;

	/**
	 * Created on the first getUnitFactory call and then shared by every Unit.
	 */
	private static IUnitFactory UNIT_FACTORY = null;
	
	static
	{
		BCD_SKINS.add(SKIN_GIN);
		BCD_SKINS.add(SKIN_MOLSON_C2);
		BCD_SKINS.add(SKIN_MOLSON_M1);
		BCD_SKINS.add(SKIN_MOLSON_M2);
	}

	private boolean mInitialized;
	private boolean m_Busy = false;
	private boolean m_ImmediatelyDisconnected;

	/**
	 * @uml.property  name="m_serviceManager"
	 * @uml.associationEnd  
	 */
	private ServiceManager m_serviceManager = null;
	private ServiceManager m_zwaveServiceManager = null;
	
	private IUsbDevice m_usbDevice;

	/**
	 * Leaves the USB fields at their defaults and the session key null, so getSessionKey returns
	 * null and stopChannels only logs a warning.
	 */
	public Unit()
	{
		mInitialized = false;
	}

	public Unit(IUsbDevice usbDevice)
	{
		m_usbDevice = usbDevice;
		
		m_ProductID = usbDevice.getUsbProductId();
		// parseSkinId may also set m_ArchitectureId when the version number uses the old layout or
		// an unknown BCD skin.
		parseSkinId(usbDevice.getUsbVersionNumber());

		this.m_UsbDevicePath = usbDevice.getUsbDevicePath();
		this.m_UsbDeviceID = usbDevice.getUsbDeviceID();
		m_VendorID = usbDevice.getUsbVendorId();
		m_token = usbDevice.getToken();
		// SessionKey reads m_UsbDeviceID in its constructor, so it must be created after the
		// device id is assigned above.
		this.m_SessionKey = new SessionKey();
		
		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("UsbDevicePath : " + m_UsbDevicePath + " and UsbDeviceID : " + m_UsbDeviceID);
		}
		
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

	public synchronized void setInitialized(boolean initialized)
	{
		mInitialized = initialized;
	}

	public int getSkinId()
	{
		return m_skinId;
	}

	public void setSkinId(int skinId)
	{
		m_skinId = skinId;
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

	public String getBoardVersion()
	{
		return m_Board;
	}

	public void setBoardVersion(String board)
	{
		m_Board = board;
	}

	/**
	 * @return the usbDevicePath
	 * @uml.property name="m_usbDevicePath"
	 */
	public String getUsbDevicePath()
	{
		return m_UsbDevicePath;
	}
	
	/**
	 * Passing true still returns the cached GUID when it is present and valid; the unit is only
	 * asked when the cache is null or invalid.
	 */
	public synchronized GUID getGUID() throws ServiceException
	{
		//use cached one by default
		return getGUID(true);
	}

	public synchronized GUID getCachedGUID()
	{	
		return m_cachedGUID;
	}		

	public synchronized void setCachedGUID(GUID newGUID)
	{
		m_cachedGUID = newGUID;
	}
	
	/**
	 * With forceToAskUnit false this always returns the cache, possibly null. If the system
	 * service is missing, the old cached value is returned unchanged.
	 */
	public synchronized GUID getGUID(boolean forceToAskUnit) throws ServiceException
	{		
		if((m_cachedGUID == null || GUID.isInvalidGUID(m_cachedGUID))
			 && forceToAskUnit)
		{
			ISystemService systemProxy =
					(ISystemService) getService(ISystemService.class);

			if (systemProxy != null)
			{
				m_cachedGUID = systemProxy.getGUID();
				// UnitKey copies m_cachedGUID in its constructor, so it has to be created after
				// the new GUID is stored.
				m_UnitKey = new UnitKey();
			}
		}
		return m_cachedGUID;
	}
	
	/**
	 * The first call that finds the system service caches the result and refreshes skin and board
	 * from it. If the service is missing, null is returned and the next call tries again.
	 */
	public synchronized SystemInfo getSystemInfo() throws ServiceException
	{
		if (m_systemInfo != null)
			return m_systemInfo;
		ISystemService systemProxy = null;
		systemProxy = (ISystemService) getService(ISystemService.class);
		
		if (systemProxy != null)
		{
			m_systemInfo = systemProxy.getSystemInfo();
			// Stamps the USB ids known from the device onto the info object returned by the
			// service.
			m_systemInfo.setUsbProductId(getProductID());
			m_systemInfo.setUsbVendorId(getVendorID());
			
			m_skinId = m_systemInfo.getSkin();

			if (m_ArchitectureId == INVALID_ARCHITECTURE_ID)
			    m_ArchitectureId = m_systemInfo.getProductType();
			
			m_Board = m_systemInfo.getFriendlyBoardRevision();
		}
		return m_systemInfo;		
	}

	/**
	 * -1 doubles as "not read" and as the default, so after a failed read, or a real id of
	 * 0xffffffff, the unit is asked again on every call.
	 */
	public int getHomeId()
	{
		if (m_homeId == -1)
		{
			IZwaveSerialService proxy = (IZwaveSerialService) getService(IZwaveSerialService.class);
			if (proxy != null)
			{
				// this operation should only fail if the Unit is in a mode where listening is not allowed.  In
				// that case, the default homeId of 0xffffffff will be returned.
				try 
				{
					m_homeId = proxy.getHomeId();
				} catch (ServiceException e) {
					LOGGER.warn("Not in every mode we can get home id while we get this exception", e);
				}
			}
		}
		return m_homeId;
	}

	/**
	 * Same caching as getHomeId: a byte of -1 (0xff) is both the default and the trigger for
	 * asking the unit again.
	 */
	public byte getNodeId()
	{
		if (m_nodeId == -1)
		{
			IZwaveSerialService proxy = (IZwaveSerialService) getService(IZwaveSerialService.class);
			if (proxy != null)
			{
				// this operation should only fail if the Unit is in a mode where listening is not allowed.  In
				// that case, the default nodeId of 0xff will be returned.
				try 
				{
					m_nodeId = proxy.getNodeId();
				} catch (ServiceException e) {
					LOGGER.warn("Not in every mode we can get node id while we get this exception", e);
				}
			}
		}
		return m_nodeId;
	}
	
	/**
	 * Both fallback values are cached, so a failed or unsupported request is not repeated; if the
	 * service is missing, the field stays null and null is returned.
	 */
	public String getManufactoringPID()
	{
		try
		{
			if(m_ManufactoringPID == null)
			{
				ISystemService systemProxy = null;
				systemProxy = (ISystemService) getService(ISystemService.class);
			
				if (systemProxy != null)
				{
					m_ManufactoringPID = systemProxy.getManufactoringIdString();
				}
			}
		}
		catch(UnsupportedOperationException e)
		{
			LOGGER.warn("Remote does not support manufactoring PID.", e);
			m_ManufactoringPID = EMPTY_MANUFACTORING_PID;
		}
		catch(Exception e)
		{
			LOGGER.warn("ERROR getting manufactoring PID, use default value 0xFF.", e);
			m_ManufactoringPID = INVALID_MANUFACTORING_PID;
		}		
		
		return m_ManufactoringPID;
	}

	/**
	 * Fetches system info and GUID first, then nests EASYZAPPERDATA, VERSIONINFORMATION and
	 * VERSION and writes each value as a child of the VERSION element. Home id, node id and PID
	 * may each trigger their own unit query.
	 */
	public synchronized Element getVersionXml() throws ServiceException
	{
		String tag = null;
		String tagName = null;
		
		if (m_versionInformation != null)
			return m_versionInformation;
		SystemInfo systemInfo = getSystemInfo();
		
		String guid = getGUID().toString();

		Element root = null;
		Element parent = null;
		
		// create the "easyzapperdata" root element
		tag = "EASYZAPPERDATA";
		tagName = tag;
		// root keeps the top element to return, while parent moves down to each newly appended
		// child.
		root = parent = DomUtil.newXmlDocument(tagName);
			
		tag = "VERSIONINFORMATION";
		tagName = tag;
		parent = DomUtil.appendXmlChild(parent, tagName);
			
			//--- <Version> elements
		tag = "VERSION";
		tagName = tag;
		parent = DomUtil.appendXmlChild(parent, tagName);
		
		tag = "SOFTWARE";
		tagName = tag;
		String value = systemInfo.getFriendlyFirmwareRevision();
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "SOFTWARETYPE";
		tagName = tag;
		value = String.valueOf(systemInfo.getFirmwareType());
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "ID";
		tagName = tag;
		value = String.valueOf(guid);
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "BOARD";
		tagName = tag;
		value = String.valueOf(systemInfo.getFriendlyBoardRevision());
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "FLASH";
		tagName = tag;
		value = systemInfo.getFriendlyFlashId();
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "PROTOCOL";
		tagName = tag;
		int productType = systemInfo.getProductType();
		value = String.valueOf(productType);
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "ARCHITECTURE";
		tagName = tag;
		// PROTOCOL and ARCHITECTURE both receive the product type reported by the unit, not
		// m_ArchitectureId, which may have come from the USB version number instead.
		value = String.valueOf(productType);	// value does come from systemInfo
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "SKIN";
		tagName = tag;
		value = String.valueOf(systemInfo.getSkin());
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "HARDWAREREVISION";
		tagName = tag;
		value = String.valueOf(systemInfo.getFriendlyHardwareRevision());
		DomUtil.setXmlValue(parent, tagName, value);
			
		tag = "FIRMWAREREVISION";
		tagName = tag;
		value = String.valueOf(systemInfo.getFriendlyFirmwareRevision());
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "HOMEID";
		tagName = tag;
		// Integer.toHexString prints the unsigned bits, so the default -1 becomes "0xFFFFFFFF"
		// after upper-casing.
		value = "0x" + Integer.toHexString(getHomeId()).toUpperCase();
		DomUtil.setXmlValue(parent, tagName, value);
		
		tag = "NODEID";
		tagName = tag;
		value = "0x" + ByteUtil.getHexFromByte(getNodeId());
		DomUtil.setXmlValue(parent, tagName, value);
		
		// manufacturing PID of the unit
		tag = "TID";
		tagName = tag;
		value = getManufactoringPID();
		DomUtil.setXmlValue(parent, tagName, value);
		
		// Cached only after every value has been written, so an exception part way leaves no
		// partial tree behind.
		m_versionInformation = root;
		return root;
	}

	/**
	 * @return a string representation of the usb unit
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer("UNIT: ");

		buf.append("[");
		buf.append("type: ");
		buf.append(getUnitType().toString());
		buf.append("; Vendor ID: ");
		buf.append(getVendorID());
		buf.append("; Product ID: ");
		buf.append(getProductID());
		buf.append("; USB Device Path: ");
		buf.append(getUsbDevicePath());
		buf.append("; Architecture: ");
		buf.append(m_ArchitectureId);
		buf.append("; Skin ID: ");
		buf.append(m_skinId);
		buf.append("; board: ");
		buf.append(m_Board == null ? "NULL" : m_Board);
		buf.append("; GUID: ");
		GUID guid = getCachedGUID();
		buf.append((guid == null) ? "NULL" : guid.toString());
		buf.append("]");

		return buf.toString();
	}

	public synchronized boolean isBusy()
	{
		return m_Busy;
	}

	/**
	 * notify wakes one thread waiting on this Unit's monitor, so a caller that waits on the unit
	 * for the busy flag to change can recheck it.
	 */
	public synchronized void setBusy(boolean busy)
	{
		m_Busy = busy;
		this.notify();
	}

	protected static IUnitFactory getUnitFactory()
	{
		if (UNIT_FACTORY == null)
		{
			UNIT_FACTORY = createUnitFactory();
		}
		
		return UNIT_FACTORY;
	}
	
	/**
	 * Reads the class name under key unit.UnitFactory from /unit.properties, loaded through
	 * IUnitFactory's class, and calls its no-argument constructor. A missing resource, or any of
	 * the exceptions caught here, leaves unitFactory null and DummyUnitFactory is used instead.
	 */
	protected static IUnitFactory createUnitFactory()
	{
		IUnitFactory unitFactory = null;
		InputStream is = IUnitFactory.class.getResourceAsStream("/unit.properties");

		if (is != null)
		{
			Properties properties = new Properties();
			
			try
			{
				properties.load(is);
			
				String unitFactoryClassName = (String) properties.get("unit.UnitFactory");
				Class unitFactoryClass = Class.forName(unitFactoryClassName);
				Constructor unitFactoryClassConstructor = unitFactoryClass.getDeclaredConstructor();
				try
				{
					unitFactory = (IUnitFactory) unitFactoryClassConstructor.newInstance();
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (InstantiationException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				} catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			} catch (IOException e)
			{ 
				// use default factory
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			} catch (SecurityException e)
			{
				// use default factory
			} catch (NoSuchMethodException e)
			{
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					} catch (IOException e)
					{
						
					}
				}
			}
		}
		
		if (unitFactory == null)
		{
			unitFactory = new DummyUnitFactory();
		}
		
		return unitFactory;
	}
	
	/**
	 * The assertion requires that no service manager is attached yet; the shared factory receives
	 * this unit and the port and reports success.
	 */
	public boolean initialize(SerialPort port)
	{
		assert m_serviceManager == null;
		IUnitFactory unitFactory = getUnitFactory();
		return unitFactory.initialize(this, port);
	}
	
	public boolean initialize(IUsbDevice usbDevice)
	{
		assert m_serviceManager == null;
		IUnitFactory unitFactory = getUnitFactory();
		return unitFactory.initialize(this, usbDevice);
	}

	/**
	 * The while(true) loop is used only as a block that can be left with break. Example: 0x1066
	 * has top nibble 1, and its digits 0, 6, 6 give 66, a known skin, so the architecture is
	 * untouched. 0x0312 has top nibble 0, so the old layout gives architecture 3 and skin 0x12 =
	 * 18. 0x1099 gives 99, which is unknown, so the fallback gives architecture 0x10 = 16 and skin
	 * 0x99 = 153.
	 */
	private void parseSkinId(int bcd)
	{
		//
		// BCD Version supports the following as skins:
		// Gin (54), Molson_C2/SD (66), Molson_M1 (71), Molson_M2 (72).
		// 
		int skinId = -1;

		while (true)
		{
			// BCD format: a non-zero top nibble, followed by three decimal
			// digits giving the skin id
			
		    // Old format of the USB version number was:
		    //         high byte = ArchitectureId
		    //         low byte  = skin id
			
			int val = (bcd >> 12) & 0xF;
			if (val <= 0)
				break;

			skinId = (bcd >> 8) & 0xF;
			// Nibbles above 9 are still combined, for example 0x107A gives 0*100 + 7*10 + 10 = 80,
			// which the skin check then rejects.
			skinId = skinId * 10 + ((bcd >> 4) & 0xF);
			skinId = skinId * 10 + (bcd & 0xF);
			
			// only known BCD skins are accepted
			Integer skinIdObj = new Integer(skinId);
			if (!BCD_SKINS.contains(skinIdObj))
				skinId = -1;
			
			break;
		}
		
		if (skinId == -1)
		{
			m_ArchitectureId = (bcd >> 8) & 0xFF;
			skinId = (bcd & 0xFF);
		}
		
		m_skinId = skinId;
	}
	
	/**
	 * Method to get the services from the service manager
	 * 
	 * @param serviceClass the service interface to look up
	 * @return the service registered for the class
	 */
	public IService getService(Class serviceClass)
	{
		assert m_serviceManager != null;
		return m_serviceManager.getService(serviceClass);
	}

	/**
	 * Returns the service manager.
	 * 
	 * @return the service manager
	 */
	public ServiceManager getServiceManager()
	{
		return m_serviceManager;
	}

	/**
	 * Sets the service manager.
	 * 
	 * @param serviceManager
	 * @uml.property name="m_serviceManager"
	 */
	public void setServiceManager(ServiceManager serviceManager)
	{
		this.m_serviceManager = serviceManager;
	}

	/**
	 * @return the m_zwaveServiceManager
	 * @uml.property name="m_zwaveServiceManager"
	 */
	ServiceManager getZwaveServiceManager()
	{
		return m_zwaveServiceManager;
	}

	/**
	 * @param serviceManager
	 *            the m_zwaveServiceManager to set
	 * @uml.property name="m_zwaveServiceManager"
	 */
	public void setZwaveServiceManager(ServiceManager serviceManager)
	{
		m_zwaveServiceManager = serviceManager;
	}

	public UnitType getUnitType()
	{
		return m_UnitType;
	}

	public void setUnitType(UnitType type)
	{
		m_UnitType = type;
	}
	
	/**
	 * Compares against the current type, which starts as REMOTE until setUnitType changes it.
	 */
	public boolean isWirelessExtender()
	{
		return m_UnitType.equals(UnitType.WIRELESS_EXTENDER);
	}
	
	public boolean isImmediatelyDisconnected()
	{
		return m_ImmediatelyDisconnected;
	}
	
	public void setImmediatelyDisconnected(boolean disc)
	{
		m_ImmediatelyDisconnected = disc;
	}

	public SessionKey getSessionKey()
	{
		return m_SessionKey;
	}

	public UnitKey getUnitKey()
	{
		return m_UnitKey;
	}

	/**
	 * Identifies a unit only by its USB port, the last of three backslash-separated parts of the
	 * device id, for example "USB\X\Y" gives "Y". Any id without exactly three parts, or whose
	 * first part is not "USB" in any case, gives an empty port, so all such keys are equal.
	 */
	public class SessionKey 
	{
		private String m_UsbPort;
		
		private SessionKey()
		{
			// The Java literal "\\\\" is the regex \\, which splits on a single backslash
			// character.
			String[] usbPortTokens = m_UsbDeviceID.split("\\\\");
		
			if (usbPortTokens.length != 3 || !usbPortTokens[0].equalsIgnoreCase("USB")) 
			{
				this.m_UsbPort = "";
			}
			else
			{
				this.m_UsbPort = usbPortTokens[usbPortTokens.length - 1];
			}			
		}

		public int hashCode()
		{
			return m_UsbPort.hashCode();
		}
		
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof SessionKey) || !((SessionKey) obj).m_UsbPort.equals(m_UsbPort))
				return false;
			return true;
		}

		public String toString()
		{
			StringBuffer sbf = new StringBuffer();
			sbf.append("Session Key for USB port [").append(m_UsbPort).append("]");
			return sbf.toString();
		}
		
		/**
		 * @return the usbPort
		 * @uml.property name="m_UsbPort"
		 */
		public String getUsbPort()
		{
			return m_UsbPort;
		}
	}

	/**
	 * Combines the GUID captured when the key is built with the same USB port rule as SessionKey,
	 * so two keys match only when both the GUID and the port are equal.
	 */
	public class UnitKey 
	{
		private GUID m_GUID;
		private String m_UsbPort;
		
		private UnitKey()
		{
			// Copies the outer GUID at this moment; a later change to m_cachedGUID does not change
			// this key.
			m_GUID = m_cachedGUID;
			
			String[] usbPortTokens = m_UsbDeviceID.split("\\\\");
			
			if (usbPortTokens.length != 3 || !(usbPortTokens[0].equalsIgnoreCase("USB")))
			{
				this.m_UsbPort = "";
			}
			else
			{
				m_UsbPort = usbPortTokens[usbPortTokens.length - 1];
			}			
		}

		public int hashCode()
		{
			return m_GUID.hashCode() + m_UsbPort.hashCode();
		}
		
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof UnitKey) || 
					!((UnitKey) obj).m_GUID.equals(m_GUID) ||
					!((UnitKey) obj).m_UsbPort.equals(m_UsbPort))
				return false;
			return true;
		}

		public String toString()
		{
			StringBuffer sbf = new StringBuffer();
			sbf.append("Session Key for license [").append(m_GUID).append("] and USB port [")
			   .append(m_UsbPort).append("]");
			return sbf.toString();
		}
	}

	/**
	 * @return the USB device id
	 * @uml.property  name="m_UsbDeviceID"
	 */
	public String getUsbDeviceID()
	{
		return m_UsbDeviceID;
	}

	/**
	 * Calls finishCommunication on every channel the USB device reports; a Unit built without a
	 * device only logs a warning.
	 */
	public void stopChannels()
	{
		if (m_usbDevice != null)
		{
			final Set channels = m_usbDevice.getCommunicationChannels();

			for (final Iterator iter = channels.iterator(); iter.hasNext();)
			{
				final IUsbDeviceCommunicationChannel channel = (IUsbDeviceCommunicationChannel) iter.next();
				channel.finishCommunication();
			}
		}
		else
		{
			LOGGER.warn("Cannot stop channels for Unit. The corresponding usbDevice is null!");
		}
	}

	public IUsbDevice getUsbDevice()
	{
		return m_usbDevice;
	}
}
