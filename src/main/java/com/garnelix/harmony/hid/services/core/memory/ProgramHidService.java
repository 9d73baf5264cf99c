/*
 * Applies the same send, receive and parse pattern as the EEPROM service to program memory.
 * programRead returns one parsed word or throws, and verifyProgramWrite writes a word and then
 * confirms it by reading it back.
 */
package com.garnelix.harmony.hid.services.core.memory;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.commands.ReadProgramCommand;
import com.garnelix.harmony.hid.commands.ReadProgramData;
import com.garnelix.harmony.hid.commands.WriteProgramCommand;
import com.garnelix.harmony.hid.core.memory.IProgramService;
import com.garnelix.harmony.hid.services.AbstractHidService;

import org.apache.log4j.Logger;

public class ProgramHidService extends AbstractHidService implements IProgramService {
	private static final Logger LOGGER = Logger.getLogger(ProgramHidService.class);

	/**
	 * Exclusive bound on write addresses, enforced only through assertions.
	 */
	private static final int CODE_PROGRAM_MAX_ADDRESS = 8192;

	public ProgramHidService(IHIDSender i_HIDSender) {
		super(i_HIDSender);
	}

	public int getVersion() {
		return 0;
	}

	@Override
	public int programRead(int i_Address) throws ServiceException {
		ReadProgramCommand command = new ReadProgramCommand(i_Address);
		sendHIDData(command.getRawBytes());
		final byte[] response = getHIDData();
		ReadProgramData returnValue = command.getResponse(response);
		if (returnValue.isValid())
			return returnValue.getValue();

		LOGGER.error("programRead failed");
		throw new ServiceException(1, 45060, 13, 3, true);
	}

	@Override
	public void verifyProgramWrite(int i_Address, int i_Value) throws ServiceException {
		assert (i_Address >= 0);
		assert (i_Address < CODE_PROGRAM_MAX_ADDRESS);
		assert (i_Value >= 0);
		// Values are limited to 0..16383, the range of a 14-bit unsigned word; like the address
		// checks, this holds only with assertions enabled.
		assert (i_Value <= 16383);

		WriteProgramCommand command = new WriteProgramCommand(i_Address, i_Value);
		sendHIDData(command.getRawBytes());
		DoneResponse response = command.getResponse(getHIDData());
		// Short-circuit order matters here: the read-back is sent only after an acknowledged
		// write, so a refused write costs no extra HID exchange.
		if (response.isDone() && i_Value == programRead(i_Address))
			return;

		LOGGER.error("verifyProgramWrite failed");
		throw new ServiceException(1, 40964, 13, 3, true);
	}
}
