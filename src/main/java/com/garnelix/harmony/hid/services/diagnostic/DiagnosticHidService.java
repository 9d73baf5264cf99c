/*
 * Implements the diagnostic interface over HID, though only ping, the three reset variants and
 * memory access touch the device. Pinging either reads EEPROM address 0 or requests the version,
 * depending on the constructor flag, and returns validity as a boolean without throwing. Memory
 * reads and writes are delegated to the flash service, which is looked up at call time. The TCP
 * and echo operations return fixed results or do nothing, and checksum calculation always throws.
 */
package com.garnelix.harmony.hid.services.diagnostic;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.CommonPacket;
import com.garnelix.harmony.hid.commands.GetVersionCommand;
import com.garnelix.harmony.hid.commands.ReadEepromCommand;
import com.garnelix.harmony.hid.commands.ReadEepromData;
import com.garnelix.harmony.hid.commands.ResetCommand;
import com.garnelix.harmony.hid.commands.VersionData;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;

public class DiagnosticHidService extends AbstractHidService implements IDiagnosticService {
	/**
	 * Set once at construction; it selects which command pingUDP sends to probe the device.
	 */
	private boolean m_UseEepromForPing = false;

	public DiagnosticHidService(IHIDSender i_HIDSender, boolean i_UseEepromForPing) {
		super(i_HIDSender);
		m_UseEepromForPing = i_UseEepromForPing;
	}

	public int getVersion() {
		return 0;
	}

	public void initiateDiagnosticTcpChannel() throws ServiceException {
	}

	public boolean closeTcpChannel(int time) {
		return true;
	}

	public byte[] echoUDP(byte[] data) throws ServiceException {
		return new byte[0];
	}

	@Override
	public boolean pingUDP(int trips) {
		boolean ret = false;
		if (m_UseEepromForPing == true) {
			ReadEepromCommand command = new ReadEepromCommand(0);
			sendHIDData(command.getRawBytes());
			final byte[] response = getHIDData();
			ReadEepromData returnValue = command.getResponse(response);
			ret = returnValue.isValid();
		} else {
			GetVersionCommand versionCommand = new GetVersionCommand();
			sendHIDData(versionCommand.getRawBytes());
			final byte[] response = getHIDData();
			// The version reply is parsed straight from the raw bytes rather than through a
			// command's getResponse.
			VersionData returnValue = new VersionData(response);
			ret = returnValue.isValid();
		}
		return ret;
	}

	public byte[] echoTCP(byte[] data) throws ServiceException {
		return new byte[0];
	}

	public void pingTCP(int trips) throws ServiceException {
	}

	public byte[] readMemory(IProgressContext progressContext, int startAddress, int size) throws ServiceException {
		IFlashService flashService = (IFlashService) getService(IFlashService.class);
		// The buffer is allocated at the requested size and filled in place by readFlash, so size
		// alone sets how many bytes are read.
		byte[] result = new byte[size];
		flashService.readFlash(progressContext, startAddress, result);

		return result;
	}

	public void writeMemory(IProgressContext progressContext, int startAddress, int size, byte[] data) throws ServiceException {
		IProgressContext childProgress = progressContext.pushContext();
		childProgress.setLimitAsPercentage(5);

		IFlashService flashService = (IFlashService) getService(IFlashService.class);
		// The flash is invalidated before the write; the child progress limit is set to 5% for
		// this step and then to 100% for the write.
		flashService.invalidateFlash();
		childProgress.setLimitAsPercentage(100);
		//save the flash
		flashService.writeFlash(progressContext, startAddress, data, true);
	}

	public void reset() throws ServiceException {
		ResetCommand outResetCommand = new ResetCommand(CommonPacket.COMMAND_RESET_DEVICE);
		// No reply is awaited after a reset command: the receiver is reset right after sending,
		// and resetUSB and invalidateTestFirmware follow the same pattern.
		sendHIDData(outResetCommand.getRawBytes());
		resetHIDReceiver();
	}

	public void resetUSB() throws ServiceException {
		ResetCommand outResetCommand = new ResetCommand(CommonPacket.COMMAND_RESET_USB);
		sendHIDData(outResetCommand.getRawBytes());
		resetHIDReceiver();
	}

	public void resetTestFlags() throws ServiceException {
	}

	public void invalidateTestFirmware() throws ServiceException {
		ResetCommand outResetCommand = new ResetCommand(CommonPacket.COMMAND_RESET_TEST_FINISH);
		sendHIDData(outResetCommand.getRawBytes());
		resetHIDReceiver();
	}

	public int calculateChecksum(int startAddress, int size, int seed) throws ServiceException {
		throw new ServiceException("HIDServiceExceptionCalculateChecksumFailed");
	}
}
