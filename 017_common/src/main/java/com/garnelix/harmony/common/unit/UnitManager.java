/*
 * Keeps units keyed by USB device token and updates them from connect and disconnect callbacks.
 * The callbacks come from a composite manager that joins the native USB and USB-over-LAN device
 * managers. initialise must run before getUnits or refresh have any effect. A connected device
 * gets a Unit entry at once, but it is initialized on its own thread; getUnits reports only units
 * that succeeded, while a failed unit is removed and its device released.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.usbdevice.CompositeUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceManagerListener;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.common.usbdevice.nativeusb.NativeUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.usblan.UsbLanDeviceManager;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class UnitManager implements IUsbDeviceManagerListener
{

	private static final Logger LOGGER = Logger.getLogger(UnitManager.unitManagerClass == null ? (UnitManager.unitManagerClass = classForName("com.garnelix.harmony.common.unit.UnitManager")) : UnitManager.unitManagerClass);

	private IUsbDeviceManager m_UsbDeviceManager = null;

	/**
	 * Maps IUsbDeviceToken to Unit; it is changed and iterated under this manager's monitor.
	 */
	private Map m_Units = new HashMap();

	/**
	 * Stays null unless /comm.properties exists and has a comm.commPort entry.
	 */
	String m_comPort = null;
	
	public UnitManager()
	{
		LOGGER.info("!!!!!!!!!!!!!!Create UnitManager");
		InputStream is = getClass().getResourceAsStream("/comm.properties");
		if(is != null)
		{
			Properties props = new Properties();
			try
			{
				props.load(is);
				String commPort = (String)props.get("comm.commPort");
				if(commPort != null)
				{
					m_comPort = commPort;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The shown createUsbDeviceManager never returns null, even when neither sub-manager started,
	 * so false comes only from an override.
	 */
	public boolean initialise()
	{
		assert m_UsbDeviceManager == null;
		m_UsbDeviceManager = createUsbDeviceManager();
		if (m_UsbDeviceManager != null)
		{
			m_UsbDeviceManager.addUsbDeviceManagerListener(this);
			return true;
		}
		return false;
	}

	/**
	 * Does nothing before initialise; otherwise it passes the USB types that the global
	 * ISkinService supports on to the device manager.
	 */
	public void refresh()
	{
		if (m_UsbDeviceManager != null)
		{
			ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService((skinServiceClass == null ? (skinServiceClass = classForName("com.garnelix.harmony.oemdata.oemskin.ISkinService")) : skinServiceClass));
			Collection usbTypes = skinService.getSupportedUsbTypes();
			m_UsbDeviceManager.refreshSuppportedUSBDevices(usbTypes);
		}
	}

	/**
	 * A sub-manager is added only if its static initialize succeeds; a failure is logged and the
	 * composite is still returned, possibly with no managers in it.
	 */
	protected IUsbDeviceManager createUsbDeviceManager()
	{
		CompositeUsbDeviceManager usbDeviceManager = new CompositeUsbDeviceManager();
		if (NativeUsbDeviceManager.initialize())
		{
			usbDeviceManager.addUsbDeviceManager(new NativeUsbDeviceManager());
		}
		else
		{
			LOGGER.error("UnitManager::Initialize NativeUsbDeviceManager failed");
		}
		if (UsbLanDeviceManager.initialize())
		{
			usbDeviceManager.addUsbDeviceManager(new UsbLanDeviceManager());
		}
		else
		{
			LOGGER.error("UnitManager::Initialize UsbLanDeviceManager failed");
		}
		return usbDeviceManager;
 	}
	

	public List getUnits()
	{
		assert m_UsbDeviceManager != null;

		updateUnits();

		List list = new ArrayList();
		// The list is a snapshot built under the lock, so callers can iterate it while devices
		// connect or disconnect.
		synchronized (this)
		{
			for (Iterator it = m_Units.values().iterator(); it.hasNext();)
			{
				Unit unit = (Unit) it.next();
				if (unit.isInitialized())
				{
					list.add(unit);
				}
			}
		}

		return list;
	}

	/**
	 * A second callback for a token already in the map is ignored. Because the unit is added
	 * before it is initialized, a repeat callback during initialization creates no duplicate, and
	 * slow initialization does not block the callback thread.
	 */
	public synchronized void onUsbDeviceConnected(IUsbDevice i_usbDevice)
	{
		Unit pUnit = findUnit(i_usbDevice);
		if (pUnit != null)
		{
			return;
		}

		pUnit = new Unit();
		pUnit.setToken(i_usbDevice.getToken());
		addUnit(pUnit);

		final Unit fUnit = pUnit;
		final IUsbDevice connectedDevice = i_usbDevice;
		Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
					if(fUnit.initialize(connectedDevice))
					{
						fUnit.setInitialized(true);
					}
					else
					{
						// removeUnit is synchronized on this manager, so the initializer thread
						// waits here while a callback holds the lock.
						removeUnit(fUnit);
						m_UsbDeviceManager.releaseUsbDevice(connectedDevice);
					}
				}
			}, "Unit Initializer"
		);
		thread.start();
	}

	/**
	 * A device with no matching unit is ignored.
	 */
	public synchronized  void onUsbDeviceDisconnected(IUsbDevice i_usbDevice)
	{
		Unit pUnit = findUnit(i_usbDevice);
		if (pUnit != null)
		{
			removeUnit(pUnit);
		}
	}

	/**
	 * The device list returned by getUsbDevices is discarded, then the JVM is asked to run pending
	 * finalizers.
	 */
	private void updateUnits()
	{
		if (m_UsbDeviceManager != null)
		{
			m_UsbDeviceManager.getUsbDevices();
		}
		System.runFinalization();
	}

	/**
	 * Only called from synchronized methods, so the map lookup happens under the manager's lock.
	 */
	private Unit findUnit(IUsbDevice i_UsbDevice)
	{
		assert i_UsbDevice != null;
		assert m_Units != null;

		Unit unit = (Unit) m_Units.get(i_UsbDevice.getToken());

		return unit;
	}

	public synchronized void addUnit(Unit i_Unit)
	{
		assert i_Unit != null;
		assert m_Units != null;

		m_Units.put(i_Unit.getToken(), i_Unit);
	}

	public synchronized void removeUnit(Unit i_Unit)
	{
		assert i_Unit != null;
		assert m_Units != null;

		m_Units.remove(i_Unit.getToken());
	}

	/**
	 * Returns null for an unknown token, and it also returns units that are still initializing,
	 * unlike getUnits.
	 */
	public Unit getUnit(IUsbDeviceToken i_token)
    {
    	assert m_Units != null;

    	Unit unit = (Unit)m_Units.get(i_token);

    	return unit;
    }

	static Class unitManagerClass;
	static Class skinServiceClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
