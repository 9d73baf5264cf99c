package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.usbdevice.CompositeUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceManagerListener;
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

/**
 * Unit Manager class is responsible to discover units attached to the system and instantiate Unit objects (see Unit class) to
 * represent them.  
 */
public class UnitManager implements IUsbDeviceManagerListener {
    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(UnitManager.class);

    /**
     * The usb device manager.
     */
	private IUsbDeviceManager m_UsbDeviceManager = null;

	/**
	 * Key/Value pairs of Token and Unit instance.
	 */
	private Map m_Units = new HashMap();
    
	/**
	 * Set only from the "comm.commPort" key of /comm.properties; stays null when the resource or
	 * the key is absent.
	 */
	String m_comPort = null;
	/**
	 * Default constructor. Reads the optional com port from the "/comm.properties" resource.
	 */
	public UnitManager() {
LOGGER.info("!!!!!!!!!!!!!!Create UnitManager");
		// The leading slash resolves the resource from the classpath root. A missing resource
		// leaves the port null, and a load failure is printed and also leaves it null.
		InputStream is = getClass().getResourceAsStream("/comm.properties");
		if (is != null) {
			Properties props = new Properties();
			try {
				props.load(is);
				String commPort = (String)props.get("comm.commPort");
				if (commPort != null) {
					m_comPort = commPort;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Initialize the unit manager by creating the USB device manager and registering this object as its listener.
     * <p>NOTE : Any discovered currently connected USB devices are returned by 
     * {@link #onUsbDeviceConnected(com.garnelix.harmony.common.usbdevice.IUsbDevice)}.
     *
     * @return true if a USB device manager was created.
     */
	public boolean initialise() {
		// Must be called only once per instance. The assertion is checked only when assertions are
		// enabled.
		assert m_UsbDeviceManager == null;

		// The default factory always returns a composite, so false is possible only from an
		// override that returns null.
		m_UsbDeviceManager = createUsbDeviceManager();
		if(m_UsbDeviceManager != null) {
		    // Devices are reported through the listener callbacks, so registration is the step
		    // that lets units be discovered.
		    m_UsbDeviceManager.addUsbDeviceManagerListener(this);
			return true;
		}
		return false;
	}
	
    /**
     * Refresh the USB device types the USB device manager looks for, using the types supported by the skin.
     */
	public void refresh() {
        // Does nothing before initialise() has created the device manager.
        if(m_UsbDeviceManager != null) {
            //Refresh the USB supported device we search for --provided by the skin
            ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
            Collection usbTypes = skinService.getSupportedUsbTypes();
            
            //pass in the supported devices types retrieved from the skin and then refresh the supported USB device list
            m_UsbDeviceManager.refreshSuppportedUSBDevices(usbTypes);
		}
	}
	
    /**
     * Factory method that can be overridden to create an alternate USB device manager.
     * 
     * @return Returns a default created usb device manager object.
     */
	protected IUsbDeviceManager createUsbDeviceManager() {
        // Each sub-manager is added only if its static initialize() succeeds. A failure is logged
        // and the composite is still returned, possibly with no sub-managers.
        CompositeUsbDeviceManager usbDeviceManager = new CompositeUsbDeviceManager();

        //Add the individual discoveries
        if(NativeUsbDeviceManager.initialize()) {    
		    usbDeviceManager.addUsbDeviceManager(new NativeUsbDeviceManager());
        }
        else {
            LOGGER.error("UnitManager::Initialize NativeUsbDeviceManager failed");
        }

        if(UsbLanDeviceManager.initialize()) {
            usbDeviceManager.addUsbDeviceManager(new UsbLanDeviceManager());
        }
        else {
            LOGGER.error("UnitManager::Initialize UsbLanDeviceManager failed");
        }

		return usbDeviceManager;
	}
    
    /**
     * Retrieve all initialized units that are currently associated with this manager. 
     * 
     * <p>NOTE : Any newly added units are returned via the 
     * {@link #onUsbDeviceConnected(com.garnelix.harmony.common.usbdevice.IUsbDevice)} method, and any currently disconnected are returned via the
     * {@link #onUsbDeviceDisconnected(com.garnelix.harmony.common.usbdevice.IUsbDevice)}} method.
     * 
     * @return List A List of unit objects.
     */
	public List getUnits() {
		// Requires a prior successful initialise().
		assert m_UsbDeviceManager != null;
		
		//Cache the current attached units form the physical USB devices so the client can access them after calling this method
		updateUnits();

		// A fresh list is filled while holding the m_Units lock, so callers can iterate it without
		// locking. Only units flagged initialized are included, so a device found by the refresh
		// above is absent until its delayed initializer finishes.
		List list = new ArrayList();
		
		synchronized(m_Units) {
		for(Iterator iterator = m_Units.values().iterator(); iterator.hasNext();) {
            Unit unit = (Unit)iterator.next();
            
            if(unit.isInitialized()) {
                list.add(unit);
            }
		}
		}

		return list;
	}
	
    /**
     * A Callback received when a new USB device is first "noticed" on the system that we should try to create a unit object for.
     * 
     * @param i_usbDevice The handle to the device.
     */
	public synchronized void onUsbDeviceConnected(IUsbDevice i_usbDevice) {
		//Check if the unit has already been created for this i_usbDevice, if not we create a new Unit object and add it to our list
	    Unit pUnit = findUnit(i_usbDevice);
		// Units are keyed by device token, so a repeated connect notification for the same token
		// creates no second unit or initializer thread.
		if(pUnit == null) {
			LOGGER.debug(">>> New unit in UnitManager created");
			pUnit = new Unit(i_usbDevice);
			// The unit is registered before initialization, so a repeat notification during the
			// delay finds it. getUnits() still skips it until it is flagged initialized.
			this.addUnit(pUnit);
			
			//Initialize the unit asynchronously; on failure it is removed again and the device released
			final Unit fUnit = pUnit;
			// Initialization runs on its own thread because this method holds the manager's lock,
			// which would otherwise block disconnect callbacks for the whole delay.
			Thread thread = new Thread (new Runnable() {
				public void run() {
					//wait a moment before initializing the unit
					try {
						// An interrupt only shortens the delay; initialization still runs.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					if(fUnit.initialize(i_usbDevice)) {
						fUnit.setInitialized(true);
					} else {
						// Removing the failed unit lets a later connect notification for the same
						// token create a fresh unit.
						removeUnit(fUnit);
						m_UsbDeviceManager.releaseUsbDevice(i_usbDevice);
					}
				}
			},"Unit Initializer");
			thread.start();
		}
	}
		
    /**
     * A callback, received when a USB device we have previously been notified about has become disconnected from the system.
     * 
     * @param i_usbDevice The device handle just going out of scope.
     */
	public synchronized void onUsbDeviceDisconnected(IUsbDevice i_usbDevice) {
	    //Look up the unit if it has been created for this i_usbDevice, if so remove it from our list
	    Unit pUnit = findUnit(i_usbDevice);
		// A disconnect for a token with no unit is ignored.
		if(pUnit != null) {
			this.removeUnit(pUnit);
		}
	}

    /**
     * Call the USB device manager's "get usb devices" method to ask it to return (via the onUsbDeviceConnected()) all currently connected devices, 
     * i.e. it is similiar to a "refresh()" button click. 
     */
	private void updateUnits() {
		// getUsbDevices() is called for its connect callbacks; its return value is not used.
		if(m_UsbDeviceManager != null) {
			//ask it for a list of devices, it will update us with a onConnected() notification for each one.
	    	m_UsbDeviceManager.getUsbDevices();
		}

		//ask the system to run all pending finalize() calls on objects not being referenced anymore
		System.runFinalization();
	}

	/**
	 * Look up a Unit instance by the IUsbDevice instance.
	 * 
	 * @param i_UsbDevice The usb device handle to look up a unit for
	 * @return Returns the associated unit if found.
	 */
	private Unit findUnit(IUsbDevice i_UsbDevice) {
		assert i_UsbDevice != null;
		assert m_Units != null;
		
		Unit unit;
		
		synchronized(m_Units) {
			// Units are stored under Unit.getToken() and looked up under the device's token, so
			// the two must be equal for a connected device to be found or removed.
			unit = (Unit) m_Units.get(i_UsbDevice.getToken());  
		}
        
		return unit;
	}
	
    /**
     * Add a unit to the list of register units. 
     * 
     * @param i_Unit The unit to add.
     */
	public void addUnit(Unit i_Unit) {
		assert i_Unit != null;
		assert m_Units != null;
		
		synchronized(m_Units) {
			// A unit with the same token replaces the previous entry.
			m_Units.put(i_Unit.getToken(), i_Unit);
		}
	}

    /**
     * Remove a unit from the list of registered units.
     * 
     * @param i_Unit The unit to remove from list.
     */
	public void removeUnit(Unit i_Unit) {
		assert i_Unit != null;
		assert m_Units != null;
		
		synchronized(m_Units) {
			// Removing a token that is not present has no effect.
			m_Units.remove(i_Unit.getToken());
		}
	}
}
