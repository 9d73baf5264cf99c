/*
 * Models one connected unit, built from a USB device's descriptor values, and lazily pulls its
 * identity and version data from services obtained through a ServiceManager, caching each answer
 * in a field. The USB constructor copies the vendor, product, path and token, and decodes the USB
 * version number into skin and architecture ids. Setup is handed to an IUnitFactory that is loaded
 * once from a classpath properties file, falling back to DummyUnitFactory. getService asserts that
 * a service manager is already set, so every lazy getter that queries the unit needs it too.
 * SessionKey and UnitKey are inner keys derived from the USB device id string, and UnitKey also
 * from the cached GUID.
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
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Unit implements IUnit {
	private static final Logger LOGGER = Logger.getLogger(Unit.class);
	/**
	 * Marks the architecture as not yet known; getSystemInfo fills it only while it still holds
	 * this value, so an id decoded by parseSkinId wins over the one reported by system info.
	 */
	private static int INVALID_ARCHITECTURE_ID = -1;
	// Returned when reading the manufacturing PID from the device fails.
	public static String INVALID_MANUFACTORING_PID = "FF";
	/**
	 * Returned when the system service throws UnsupportedOperationException, which keeps it apart
	 * from "FF", the value used for any other failure.
	 */
	public static String EMPTY_MANUFACTORING_PID = "";
	public static Integer SKIN_GIN = new Integer(54);
	/**
	 * Skin ids that are accepted when the USB version number is read as BCD; any other BCD result
	 * is discarded and the value is decoded as two bytes instead.
	 */
	public static Set BCD_SKINS = new HashSet();
	static {
		BCD_SKINS.add(SKIN_GIN);
	}
	private ServiceManager m_serviceManager = null;
	private ServiceManager m_zwaveServiceManager = null;

	private IUsbDeviceToken m_token = null;
	private int m_VendorID;
	private int m_ProductID;
	private int m_SkinId;
	private int m_ArchitectureId = INVALID_ARCHITECTURE_ID;
	private String m_Board;

	private String m_UsbDevicePath = "";
	private String m_UsbDeviceID = "";
	private UnitType m_UnitType = UnitType.REMOTE;
	/**
	 * The home and node ids are fetched lazily until they differ from these sentinels; a failed
	 * fetch leaves the sentinel in place, so the next call tries again.
	 */
	private int m_homeId = VersionHelper.NULL_HOME_ID_AS_INT;
	private byte m_nodeId = VersionHelper.NULL_NODE_ID_AS_BYTE;
	private GUID m_cachedGUID;
	private Element m_versionInformation = null;
	private SystemInfo m_systemInfo = null;
	private SessionKey m_SessionKey;
	private UnitKey m_UnitKey;

	/**
	 * Null means not yet queried; once any value is stored, including the empty or "FF" fallback,
	 * the unit is not asked again.
	 */
	private String m_ManufactoringPID = null;

	private boolean m_Busy = false;
	private boolean m_ImmediatelyDisconnected;
	
	/**
	 * Shared by every unit and created on the first call to getUnitFactory.
	 */
	private static IUnitFactory UNIT_FACTORY;
	
	private boolean	mInitialized;

	private IUsbDevice m_usbDevice;

	public Unit() {
		mInitialized = false; 
	}

    public Unit(IUsbDevice usbDevice) {
        m_usbDevice = usbDevice;
        m_ProductID = usbDevice.getUsbProductId();
        // parseSkinId may also set m_ArchitectureId, which getSystemInfo then keeps.
        parseSkinId(usbDevice.getUsbVersionNumber());
        m_UsbDevicePath = usbDevice.getUsbDevicePath();
        m_VendorID = usbDevice.getUsbVendorId();
        m_token = usbDevice.getToken();
        mInitialized = false;	        
    }

	@Override
	public IUsbDeviceToken getToken() {
		return m_token;
	}
	
	@Override
	public void setToken( IUsbDeviceToken token )
	{
		m_token = token;
	}

	public synchronized boolean isInitialized() {
		return mInitialized;
	}

	public synchronized void setInitialized(boolean initialized) {
		mInitialized = initialized;
	}

	public int getSkinId() {
		return m_SkinId;
	}
	
	public void setSkinId(int skinId) {
		m_SkinId = skinId;
	}

	public int getArchitectureId() {
		return m_ArchitectureId;
	}

	public void setArchitectureId(int architectureId) {
		m_ArchitectureId = architectureId;
	}

	public int getProductID() {
		return m_ProductID;
	}

	public int getVendorID() {
		return m_VendorID;
	}

	public String getBoardVersion() {
		return m_Board;
	}
	
	public void setBoardVersion(String board) {
		m_Board = board;
	}

	public String getUsbDevicePath() {
		return m_UsbDevicePath;
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.unit.IUnit#getGUID()
	 */
	public synchronized GUID getGUID() throws ServiceException {
		return getGUID(true);
	}

	public synchronized GUID getCachedGUID() {
		return m_cachedGUID;
	}

	public synchronized void setCachedGUID(GUID newGUID) {
		m_cachedGUID = newGUID;
	}

	public synchronized GUID getGUID(boolean i_forceToAskUnit)
			throws ServiceException {
		// The unit is asked only when the cache is empty or invalid and forcing is requested;
		// otherwise the cache is returned as is, possibly null. If there is no system service, the
		// cache is left unchanged.
		if ((m_cachedGUID == null || GUID.isInvalidGUID( m_cachedGUID ) ) && i_forceToAskUnit ) {
			ISystemService systemProxy = (ISystemService) getService(ISystemService.class);
			if (systemProxy != null) {
				m_cachedGUID = systemProxy.getGUID();
			}
		}

		return m_cachedGUID;
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.unit.IUnit#getSystemInfo()
	 */
	public synchronized SystemInfo getSystemInfo() throws ServiceException {
		// The info is cached after the first success; if there is no system service, null is
		// returned and the next call tries again.
		if (m_systemInfo != null) {
			return m_systemInfo;
		}

		ISystemService systemProxy = (ISystemService) getService(ISystemService.class);
		if (systemProxy != null) {
			m_systemInfo = systemProxy.getSystemInfo();
			m_systemInfo.setUsbProductId(getProductID());
			m_systemInfo.setUsbVendorId(getVendorID());
			// Skin and board are always replaced from the reported info, but the architecture is
			// only filled in when it is still unknown.
			m_SkinId = m_systemInfo.getSkin();
			if (m_ArchitectureId == INVALID_ARCHITECTURE_ID) {
				m_ArchitectureId = m_systemInfo.getProductType();
			}
			m_Board = m_systemInfo.getFriendlyBoardRevision();
		}
		return m_systemInfo;
	}

	@Override
	public int getHomeId() {
		if (m_homeId == VersionHelper.NULL_HOME_ID_AS_INT) {
			IZwaveSerialService zwaveService = (IZwaveSerialService) getService(IZwaveSerialService.class);
			if (zwaveService != null) {
				try {
					m_homeId = zwaveService.getHomeId();
				} catch (ServiceException e) {
					// In some mode, this may fail.
					LOGGER.warn(
							"Not in every mode we can get home id while we get this exception",
							e);
				}
			}
		}
		return m_homeId;
	}

	@Override
	public byte getNodeId() {
		if (m_nodeId == VersionHelper.NULL_NODE_ID_AS_BYTE) {
			IZwaveSerialService zwaveService = (IZwaveSerialService) getService(IZwaveSerialService.class);
			if (zwaveService != null) {
				try {
					m_nodeId = zwaveService.getNodeId();
				} catch (ServiceException e) {
					// In some mode, this may fail.
					LOGGER.warn(
							"Not in every mode we can get node id while we get this exception",
							e);
				}
			}
		}
		return m_nodeId;
	}
	
	@Override
	public String getManufactoringPID() {
		try {
			if (m_ManufactoringPID == null) {
				ISystemService systemProxy = (ISystemService) getService(ISystemService.class);
				if (systemProxy != null) {
					m_ManufactoringPID = systemProxy
							.getManufactoringIdString();
				}
			}
		} catch (UnsupportedOperationException e) {
			LOGGER.warn("Remote does not support manufactoring PID.", e);
			m_ManufactoringPID = EMPTY_MANUFACTORING_PID;
		} catch (Exception e) {
			LOGGER.warn(
					"ERROR getting manufactoring PID, use default value 0xFF.",
					e);
			m_ManufactoringPID = INVALID_MANUFACTORING_PID;
		}

		return m_ManufactoringPID;
	}
	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.unit.IUnit#getVersionXml()
	 */
	public synchronized Element getVersionXml() throws ServiceException {
		// The XML is built once from system info, a forced GUID lookup, the home and node ids and
		// the PID, and the same Element is returned on later calls.
		if (m_versionInformation != null)
			return m_versionInformation;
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
		// PROTOCOL and ARCHITECTURE both take the product type reported by system info, not
		// m_ArchitectureId, so a USB-decoded id does not show up here.
		int architectureId = systemInfo.getProductType();
		DomUtil.setXmlValue(pVersion, "PROTOCOL", String.valueOf(architectureId));
		DomUtil.setXmlValue(pVersion, "ARCHITECTURE", String.valueOf(architectureId));
		DomUtil.setXmlValue(pVersion, "SKIN", String.valueOf(systemInfo.getSkin()));
		DomUtil.setXmlValue(pVersion, "HARDWAREREVISION", String.valueOf(systemInfo.getFriendlyHardwareRevision()));
		DomUtil.setXmlValue(pVersion, "FIRMWAREREVISION", String.valueOf(systemInfo.getFriendlyFirmwareRevision()));
		// Formatted as uppercase hex, e.g. home id 3054 becomes "0xBEE"; if no id could be
		// fetched, the sentinel is formatted the same way.
		DomUtil.setXmlValue(pVersion, "HOMEID", "0x"+Integer.toHexString(getHomeId()).toUpperCase());
		DomUtil.setXmlValue(pVersion, "NODEID", "0x"+ByteUtil.getHexFromByte(getNodeId()));
		DomUtil.setXmlValue(pVersion, "TID", getManufactoringPID());
		m_versionInformation = data;
		return data;
	}
	public String toString() {
		StringBuffer buf = new StringBuffer("UNIT: ");
		buf.append("[");
		buf.append("type: ");
		buf.append(getUnitType().toString());
		buf.append("; ");
		buf.append("Vendor ID: ");
		buf.append(getVendorID());
		buf.append("; ");
		buf.append("Product ID: ");
		buf.append(getProductID());
		buf.append("; ");
		buf.append("Architecture: ");
		buf.append(m_ArchitectureId);
		buf.append("; ");
		buf.append("Skin ID: ");
		buf.append(m_SkinId);
		buf.append("; ");
		buf.append("GUID: ");
		try {
		  // Passing false means toString never queries the device; it prints the cached GUID or
		  // "NULL".
		  GUID guid = getGUID(false);
		  buf.append((guid == null) ? "NULL" : guid.toString());
		}
		catch (Exception ex) {
			buf.append("FAILURE");
		}
		buf.append("]");

		return buf.toString();
	}

	public synchronized boolean isBusy() {
		return m_Busy;
	}

	public synchronized void setBusy(boolean status) {
		m_Busy = status;
		// Wakes one thread waiting on this unit's monitor, if there is one.
		this.notify();
	}

	protected static IUnitFactory getUnitFactory() {
		if (UNIT_FACTORY == null) {
			UNIT_FACTORY = createUnitFactory();
		}
		return UNIT_FACTORY;
	}

	protected static IUnitFactory createUnitFactory() {
		IUnitFactory factory = null;
		// Reads /unit.properties from the classpath; the property unit.UnitFactory must name a
		// class with a declared no-argument constructor.
		InputStream is = IUnitFactory.class.getResourceAsStream("/unit.properties");
		if (is != null) {
			Properties props = new Properties();
			try {
				props.load(is);
				String factoryClassName = (String) props.get("unit.UnitFactory");
				Class factoryClass = Class.forName(factoryClassName);
				Constructor constructor = factoryClass.getDeclaredConstructor();
				try {
					factory = (IUnitFactory) constructor.newInstance();
				} catch (IllegalArgumentException error) {
					error.printStackTrace();
				} catch (InstantiationException error) {
					error.printStackTrace();
				} catch (IllegalAccessException error) {
					error.printStackTrace();
				} catch (InvocationTargetException t) {
					t.printStackTrace();
				}
			} catch (IOException io) {
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (SecurityException ex1) {

			} catch (NoSuchMethodException ex2) {

			} finally {
				// Closes the stream whether or not loading succeeded.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex3) {

					}
				}
			}
		}

		// Used whenever the resource is missing or any step above failed, so a factory is always
		// returned.
		if (factory == null) {
			factory = new DummyUnitFactory();
		}

		return factory;
	}

	public boolean initialize(SerialPort serialPort) {
		// Checked only when assertions are enabled: initialize expects a unit that has no service
		// manager yet.
		assert (m_serviceManager == null);

		IUnitFactory unitFactory = getUnitFactory();
		return unitFactory.initialize(this, serialPort);
	}

	public boolean initialize(IUsbDevice usbDevice) {
		assert (m_serviceManager == null);

		IUnitFactory unitFactory = getUnitFactory();
		return unitFactory.initialize(this, usbDevice);
	}

	/**
	 * Example 0x1054: the top nibble is 1, the BCD digits 0,5,4 give 54, which is in BCD_SKINS, so
	 * the skin is 54 and the architecture is left unset. Example 0x2105: BCD gives 105, which is
	 * not listed, so the value is decoded as bytes, giving architecture 0x21=33 and skin 5.
	 * Example 0x0203: the top nibble is 0, giving architecture 2 and skin 3.
	 */
	private void parseSkinId(int i_Value) {
		int skinId = -1;
		// If the top nibble is set the value may be BCD encoded, otherwise it holds two bytes.
		int firstByte = ((i_Value >> 12) & 0x0f);
		if (firstByte > 0) {
			// Only the low three nibbles count, as hundreds, tens and ones; the top nibble serves
			// only as the trigger.
			skinId = 100 * ((i_Value >> 8) & 0x0f) + 10 * ((i_Value >> 4) & 0x0f) + (i_Value & 0x0f);
			if (!BCD_SKINS.contains(new Integer(skinId))) {
				// For some skin it happened to set firstByte > 0, we should not
				// use the skinId get here.
				skinId = -1;
			}
		}
		if (skinId == -1) {
			// Only this byte path sets the architecture, so a BCD skin leaves it at
			// INVALID_ARCHITECTURE_ID for getSystemInfo to fill in.
			m_ArchitectureId = (i_Value >> 8) & 0xff;
			skinId = i_Value & 0xff;
		}

		m_SkinId = skinId;
	}
	


	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.unit.IUnit#getService(java.lang.Class)
	 */
	public IService getService(Class i_Class) {
		// With assertions disabled, a null manager throws NullPointerException instead.
		assert (m_serviceManager != null);

		return m_serviceManager.getService(i_Class);
	}

	/**
	 * @return Returns the m_serviceManager.
	 */
	public ServiceManager getServiceManager() {
		return m_serviceManager;
	}

	/**
	 * @param manager
	 *            The m_serviceManager to set.
	 */
	public void setServiceManager(ServiceManager manager) {
		m_serviceManager = manager;
	}

	/**
	 * @return Returns the m_zwaveServiceManager.
	 */
	ServiceManager getZwaveServiceManager() {
		return m_zwaveServiceManager;
	}

	/**
	 * @param zwaveServiceManager
	 *            The m_zwaveServiceManager to set.
	 */
	public void setZwaveServiceManager(ServiceManager zwaveServiceManager) {
		m_zwaveServiceManager = zwaveServiceManager;
	}

	/**
	 * @return Returns the m_UnitType.
	 */
	public UnitType getUnitType() {
		return m_UnitType;
	}

	/**
	 * @param type
	 *            The m_UnitType to set.
	 */
	public void setUnitType(UnitType type) {
		m_UnitType = type;
	}

	public boolean isWirelessExtender() {
		return m_UnitType.equals(UnitType.WIRELESS_EXTENDER);
	}

	public boolean isImmediatelyDisconnected() {
		return m_ImmediatelyDisconnected;
	}
	
	public void setImmediatelyDisconnected(boolean disconnected) {
		m_ImmediatelyDisconnected = disconnected;
	}
	
	public SessionKey getSessionKey() {
		// Created once, so the port is taken from m_UsbDeviceID at the first call, and later
		// changes to it are not reflected.
		if (m_SessionKey == null) {
			m_SessionKey = new SessionKey();
		}
		return m_SessionKey;
	}

	public UnitKey getUnitKey() {
		// A new key is built whenever the cached GUID differs from the key's GUID. While no GUID
		// is cached, the previous key or null is returned.
		if (m_cachedGUID != null && (m_UnitKey == null || !m_cachedGUID.equals(m_UnitKey.m_GUID))) {
			m_UnitKey = new UnitKey();
		}
		return m_UnitKey;
	}

	public String getUsbDeviceID() {
		return m_UsbDeviceID;
	}

	public IUsbDevice getUsbDevice() {
		return m_usbDevice;
	}
	public class SessionKey {
		private String m_UsbPort;
		private SessionKey() {
			// The regex splits on single backslashes; "USB\A\B" gives three parts and port "B",
			// while any other shape or prefix gives an empty port.
			String[] deviceInfo = m_UsbDeviceID.split("\\\\");
			if (deviceInfo.length == 3 && deviceInfo[0].equalsIgnoreCase("USB")) {
				m_UsbPort = deviceInfo[deviceInfo.length-1];
			}
			else {
				m_UsbPort = "";
			}
		}
		/**
		 * Hash and equality use only the port, so units on the same port share a session key.
		 */
		public int hashCode() {
			return m_UsbPort.hashCode();
		}
		public boolean equals(Object o) {
			if (o != null && o instanceof SessionKey && ((SessionKey)o).m_UsbPort.equals(m_UsbPort)) {
				return true;
			}
			
			return false;
		}
		public String toString() {
			StringBuffer sbf = new StringBuffer();
			sbf.append("Session Key for USB port [").append(m_UsbPort).append("]");
			return sbf.toString();
		}
		public String getUsbPort() {
			return m_UsbPort;
		}
	}
	
	public class UnitKey {
		private GUID m_GUID;
		private String m_UsbPort;
		
		private UnitKey() {
			m_GUID = m_cachedGUID;
			String[] deviceInfo = m_UsbDeviceID.split("\\\\");
			if (deviceInfo.length == 3 && deviceInfo[0].equalsIgnoreCase("USB")) {
				m_UsbPort = deviceInfo[deviceInfo.length-1];
			}
			else {
				m_UsbPort = "";
			}
		}
		
		public int hashCode() {
			// m_GUID is non-null here because getUnitKey builds a key only when m_cachedGUID is
			// set; both the GUID and the port must match for equality.
			return m_GUID.hashCode() + m_UsbPort.hashCode();
		}
		
		public boolean equals(Object o) {
			if (o != null && o instanceof UnitKey && ((UnitKey)o).m_GUID.equals(m_GUID) && ((UnitKey)o).m_UsbPort.equals(m_UsbPort)) {
				return true;
			}
			
			return false;
		}
		
		public String toString() {
			StringBuffer sbf = new StringBuffer();
			// Prints the GUID and port this key was built from.
			sbf.append("Session Key for license [").append(m_GUID).append("] and USB port [").append(m_UsbPort).append("]");
			return sbf.toString();
		}
	}
}
