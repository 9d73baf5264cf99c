package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;

import org.dom4j.Element;

/**
 * A unit (remote control or other device) attached to the system.
 */
public interface IUnit {
	/**
	 * @return the token of the USB device of the unit
	 */
	IUsbDeviceToken getToken();

	/**
	 * @param token the token of the USB device of the unit
	 */
	void setToken(IUsbDeviceToken token);

	/**
	 * @return the USB product id of the unit
	 */
	int getProductID();

	/**
	 * @return the USB vendor id of the unit
	 */
	int getVendorID();

	/**
	 * @return the GUID of the unit, read from the unit if not known yet
	 * @throws ServiceException if the unit can not be asked
	 */
	GUID getGUID() throws ServiceException;

	/**
	 * @return the system information of the unit
	 * @throws ServiceException if the unit can not be asked
	 */
	SystemInfo getSystemInfo() throws ServiceException;

	/**
	 * @return the Z-Wave home id of the unit, -1 if unknown
	 */
	int getHomeId();

	/**
	 * @return the Z-Wave node id of the unit, -1 if unknown
	 */
	byte getNodeId();

	/**
	 * @return the manufacturing PID of the unit
	 */
	String getManufactoringPID();

	/**
	 * @return the version information of the unit as XML
	 * @throws ServiceException if the unit can not be asked
	 */
	Element getVersionXml() throws ServiceException;

	/**
	 * @param i_Class the class of the service wanted
	 * @return the service of the unit that implements the class
	 */
	IService getService(Class i_Class);
}
