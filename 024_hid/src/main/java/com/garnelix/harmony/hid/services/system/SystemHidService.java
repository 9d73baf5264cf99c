/*
 * Answers system queries for an HID-connected unit. Version info is fetched with one retry and
 * cached, and the GUID is read or written at a place chosen by the product type in that info.
 * Types 3, 7 and 8 keep the GUID in flash at 0x0110, type 9 in flash at 0x200010, and type 2 as
 * three 16-entry EEPROM blocks. Flash and EEPROM access goes through services looked up with
 * getService. Interface, name and location queries give fixed empty answers.
 */
package com.garnelix.harmony.hid.services.system;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.GetVersionCommand;
import com.garnelix.harmony.hid.commands.VersionData;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.services.AbstractHidService;

import org.apache.log4j.Logger;

/**
 * HID Implemenation of ISystemService
 */
public class SystemHidService extends AbstractHidService implements ISystemService {

	private static final Logger LOGGER = Logger.getLogger(SystemHidService.class);

	/**
	 * Cache of the first valid version reply; it is assigned only on success, so a call that
	 * failed is tried again on the next call.
	 */
	private SystemInfo m_SystemInfo;
	
	public SystemHidService(IHIDSender i_HIDSender) {
		super(i_HIDSender);
	}

	public int getVersion() {
		return 0;
	}

	//
	// ISystemService Implementation
	//
	public SystemInfo getSystemInfo() throws ServiceException {
		if(m_SystemInfo != null){
			return m_SystemInfo;
		}

		LOGGER.debug("Sending getSystemInfo command");

		VersionData data;
		int retry = 0;
		// At most two send-and-read attempts are made; if both replies are invalid, a
		// ServiceException is thrown and the cache stays null.
		while (retry < 2) {
			GetVersionCommand cmd = new GetVersionCommand();
			sendHIDData(cmd.getRawBytes());
			byte[] response = getHIDData();

			data = new VersionData(response);
			if(data.isValid()){
				m_SystemInfo = data.convertToSystemInfo();

				LOGGER.debug("System Info : " + m_SystemInfo);
				return m_SystemInfo;
			}

			retry += 1 ;
			LOGGER.debug("Retry for SystemInfo...");
		}
		throw new ServiceException("Firmware return invalid system information.");
	}

	public byte[] getInterfaceList() throws ServiceException {
		// HID never returns an interface list
		return new byte[0];
	}

	public boolean isInterfaceSupported(int i_InterfaceCode) throws ServiceException {
		// HID never support any intefaces
		return false;
	}

	public GUID getGUID() throws ServiceException {

		ProgressContext pc = new ProgressContext();
		IProgressContext ipc = pc.pushContext();

		// The first use may query the unit through getSystemInfo, so an invalid version reply
		// shows up here as a ServiceException.
		int productId = getSystemInfo().getProductType();

		switch ( productId )
		{
			case 3:
			case 7:
			case 8:
			{
				final boolean little_endian = false;
				final int address = 0x0110;
				IFlashService fs = (IFlashService)getService(IFlashService.class);
				byte[] dst = new byte[48];
				fs.readFlash(ipc, address, dst);
				// little_endian is false, so the GUID is built from all 48 bytes read with true as
				// the second argument.
				return new GUID( dst, !little_endian );
			}

			case 9:
			{
				{
					final boolean little_endian = false;
					final int address = 0x200010;
					IFlashService fs = (IFlashService)getService(IFlashService.class);
					byte[] dst = new byte[48];
					fs.readFlash(ipc, address, dst);
					return new GUID( dst, !little_endian );
				}
			}

			case 2:
			{
				// Progress moves to 33, 67 and then 100 percent as each 16-value block is read
				// from 0x0010, 0x0020 and 0x0030.
				ipc.setLimitAsPercentage(33);
				IEepromService es = (IEepromService)getService(IEepromService.class);
				int[] dest1 = es.eepromMultiRead(ipc, 0x0010, 16);

				ipc.setLimitAsPercentage(67);
				int[] dest2 = es.eepromMultiRead(ipc, 0x0020, 16);

				ipc.setLimitAsPercentage(100);
				int[] dest3 = es.eepromMultiRead(ipc, 0x0030, 16);

				return GUID.createGUID(dest1,dest2,dest3);
			}
		}

		// Reached by any product type other than 2, 3, 7, 8 or 9.
		throw new ServiceException("getGUID failed : Unsupported Architecture");
	}

	public void setGUID(GUID i_GUID) throws ServiceException {

		ProgressContext pc = new ProgressContext();
		IProgressContext ipc = pc.pushContext();

		int productId = getSystemInfo().getProductType();

		switch ( productId )
		{
			case 3:
			case 7:
			case 8:
			{
				final int address = 0x0110;
				IFlashService fs = (IFlashService)getService(IFlashService.class);
				ipc.setLimitAsPercentage(50);
				byte[] dst = new byte[48];
				fs.readFlash(ipc, address, dst);

				ipc.setLimitAsPercentage(100);

				// For types 3, 7 and 8, the GUID is written only when all 48 stored bytes are
				// 0xFF; a non-blank GUID throws, and so does a failed overwrite.
				boolean needToWrite = isBlankGUID(dst);
				if (needToWrite)
				{
					byte[] serialBytes = i_GUID.getBytes(true);

					boolean serialWritten = fs.overwriteFlash(ipc, address, serialBytes, 0, serialBytes.length);
					if (!serialWritten)
					{
						String errorMessage = "cannot write serial to the device";
						LOGGER.error(errorMessage);
						throw new ServiceException(errorMessage);
					}
				}
				else
				{
					String errorMessage = "Serial must be blank prior to write";
					LOGGER.error(errorMessage);
					throw new ServiceException(errorMessage);
				}
				break;
			}

			case 9:
			{
				final int address = 0x200010;

				IFlashService fs = (IFlashService)getService(IFlashService.class);
				// Type 9 writes straight away, without reading or checking the bytes already
				// stored.
				fs.writeFlash(ipc, address, i_GUID.getBytes(true), false);
				break;
			}

			case 2:
			{
				int[] dest1 = new int[16];
				int[] dest2 = new int[16];
				int[] dest3 = new int[16];
				// The GUID is split into three 16-entry arrays that match the blocks getGUID
				// reads, and each is written with verification in address order.
				i_GUID.toIntegers(dest1, dest2, dest3);

				IEepromService es = (IEepromService)getService(IEepromService.class);



				ipc.setLimitAsPercentage(33);
				es.verifyEepromMultiWrite(ipc, 0x0010, dest1);
				ipc.setLimitAsPercentage(67);
				es.verifyEepromMultiWrite(ipc, 0x0020, dest2);
				ipc.setLimitAsPercentage(100);
				es.verifyEepromMultiWrite(ipc, 0x0030, dest3);
				break;
			}

			default:
			{
				throw new ServiceException("getGUID failed : Unsupported Architecture");
			}
		}



	}

	// erased flash reads back as all 0xFF bytes
	private boolean isBlankGUID( byte[] guidBytes)
	{
		boolean guid_in_flash_is_blank = true;
		// An empty array has nothing to check and counts as blank; the first byte other than 0xFF
		// ends the scan.
		for (int i=0; i < guidBytes.length ; ++i)
		{
			if ( guidBytes[i] != (byte) 0xFF) { guid_in_flash_is_blank = false; break; }
		}
		return guid_in_flash_is_blank;
	}

	/**
	 * Name and location are not kept: the getters return an empty string and the setters do
	 * nothing.
	 */
	public String getUnitName() throws ServiceException {
		return "";
	}

	public void setUnitName(String name) throws ServiceException {

	}

	public String getLocation() throws ServiceException {
		return "";
	}

	public void setLocation(String name) throws ServiceException {

	}
}
