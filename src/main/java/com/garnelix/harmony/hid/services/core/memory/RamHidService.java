/*
 * Handles RAM reads, verified RAM writes and interrupt switching over HID, with the same build,
 * send and parse steps as the other memory services. RAM reads and writes also call
 * selectivePingUnit after the reply is parsed. Every failure, including an unacknowledged
 * interrupt change, surfaces as a ServiceException.
 */
package com.garnelix.harmony.hid.services.core.memory;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.commands.EnableInterruptCommand;
import com.garnelix.harmony.hid.commands.ReadRamCommand;
import com.garnelix.harmony.hid.commands.ReadRamData;
import com.garnelix.harmony.hid.commands.WriteRamCommand;
import com.garnelix.harmony.hid.core.memory.IRamService;
import com.garnelix.harmony.hid.services.AbstractHidService;

import org.apache.log4j.Logger;

public class RamHidService extends AbstractHidService implements IRamService {
	private static final Logger LOGGER = Logger.getLogger(RamHidService.class);

	private static final int CODE_EEPROM_MAX_ADDRESS = 256;

	public RamHidService(IHIDSender i_HIDSender) {
		super(i_HIDSender);
	}

	public int getVersion() {
		return 0;
	}

	@Override
	public int ramRead(int i_Address) throws ServiceException {
		ReadRamCommand command = new ReadRamCommand(i_Address);
		sendHIDData(command.getRawBytes());
		final byte[] response = getHIDData();
		ReadRamData returnValue = command.getResponse(response);
		// This runs after the reply is taken and before validity is checked, so it happens on both
		// the success path and the failure path.
		selectivePingUnit();
		if (returnValue.isValid())
			return returnValue.getValue();

		LOGGER.error("ramRead failed");
		throw new ServiceException(1, 45062, 14, 3, true);
	}

	@Override
	public void verifyRamWrite(int i_Address, int i_Value) throws ServiceException {
		assert (i_Address >= 0);
		assert (i_Address < CODE_EEPROM_MAX_ADDRESS);
		assert (i_Value >= 0);
		// RAM values are single bytes, 0..255, which is narrower than the 14-bit words accepted by
		// the EEPROM and program writes.
		assert (i_Value <= 255);

		WriteRamCommand command = new WriteRamCommand(i_Address, i_Value);
		sendHIDData(command.getRawBytes());
		DoneResponse response = command.getResponse(getHIDData());
		selectivePingUnit();
		// Verification issues a separate ramRead, which pings again, so one verified write makes
		// two HID exchanges and two pings.
		if (response.isDone() && i_Value == ramRead(i_Address))
			return;

		LOGGER.error("verifyRamWrite failed");
		throw new ServiceException(1, 40966, 14, 3, true);
	}

	@Override
	public void setInterrupts(boolean i_IsOn) throws ServiceException {
		EnableInterruptCommand command = new EnableInterruptCommand(i_IsOn);
		sendHIDData(command.getRawBytes());
		DoneResponse response = command.getResponse(getHIDData());
		// Only the done flag decides the outcome, and nothing is logged before the exception is
		// thrown.
		if (response.isDone())
			return;

		throw new ServiceException(1, 40965, 14, 3, true);
	}
}
