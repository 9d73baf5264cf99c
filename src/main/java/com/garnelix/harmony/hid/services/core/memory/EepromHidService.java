/*
 * Wraps EEPROM access as request/reply exchanges over the HID sender. Each call builds a command,
 * sends its raw bytes, takes the next HID reply and lets the command parse it. Writes are verified
 * by reading the same address back. The multi-word methods loop over single-word calls while
 * advancing a child progress context, so the first failure aborts the rest with a
 * ServiceException.
 */
package com.garnelix.harmony.hid.services.core.memory;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.commands.ReadEepromCommand;
import com.garnelix.harmony.hid.commands.ReadEepromData;
import com.garnelix.harmony.hid.commands.WriteEepromCommand;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.services.AbstractHidService;

import org.apache.log4j.Logger;

public class EepromHidService extends AbstractHidService implements IEepromService {
	private static final Logger LOGGER = Logger.getLogger(EepromHidService.class);

	/**
	 * Exclusive upper bound for write addresses; it is checked only by assertions, so it applies
	 * only when the JVM runs with assertions enabled.
	 */
	private static final int CODE_EEPROM_MAX_ADDRESS = 256;

	public EepromHidService(IHIDSender i_HIDSender) {
		super(i_HIDSender);
	}

	public int getVersion() {
		return 0;
	}

	@Override
	public int eepromRead(int i_Address) throws ServiceException {
		ReadEepromCommand command = new ReadEepromCommand(i_Address);
		sendHIDData(command.getRawBytes());
		final byte[] response = getHIDData();
		ReadEepromData returnValue = command.getResponse(response);
		if (returnValue.isValid())
			return returnValue.getValue();

		LOGGER.error("eepromRead failed");
		throw new ServiceException(1, 45056, 12, 3, true);
	}

	@Override
	public void verifyEepromWrite(int i_Address, int i_Value) throws ServiceException {
		assert (i_Address >= 0);
		assert (i_Address < CODE_EEPROM_MAX_ADDRESS);
		assert (i_Value >= 0);
		assert (i_Value <= 16383);

		WriteEepromCommand command = new WriteEepromCommand(i_Address, i_Value);
		sendHIDData(command.getRawBytes());
		DoneResponse response = command.getResponse(getHIDData());
		// A write passes only if the device acknowledged it and a fresh read returns the same
		// value; a failing read-back throws the read's exception instead of this one.
		if (response.isDone() && i_Value == eepromRead(i_Address))
			return;

		LOGGER.error("verifyEepromWrite failed");
		throw new ServiceException(1, 40960, 12, 3, true);
	}

	@Override
	public int[] eepromMultiRead(IProgressContext progress, int i_Address, int length) throws ServiceException {
		assert (i_Address >= 0);
		assert (length >= 0);
		IProgressContext childProgress = progress.pushContext();
		int Index;
		int[] result = new int[length];

		for (Index = 0 ; Index < length ; Index++) {
			// The progress limit after each word is (Index+1)/length, for example 1/4, 2/4, 3/4,
			// 4/4 for four words; with length 0 the body never runs.
			childProgress.setLimitAsFraction(((double) (Index + 1)) / ((double) length));
			result[Index] = eepromRead(i_Address + Index);
		}
		return result;
	}

	@Override
	public void verifyEepromMultiWrite(IProgressContext progress, int i_Address, int[] i_Data) throws ServiceException {
		IProgressContext childProgress = progress.pushContext();
		int Index;
		int length;
		assert (i_Address >= 0);
		assert (i_Data != null);

		length = i_Data.length;
		assert (length >= 0);

		for (Index = 0 ; Index < length ; Index++) {
			childProgress.setLimitAsFraction(((double) (Index + 1)) / ((double) length));
			verifyEepromWrite(i_Address + Index, i_Data[Index]);
		}
	}
}
