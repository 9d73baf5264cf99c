/*
 * Reads and writes EEPROM cells over HID, one command per cell. Each call builds a command, sends
 * its raw bytes, blocks on getHIDData for the reply and lets the command parse it into a typed
 * response. Writes are checked by reading the cell back through eepromRead. The multi-cell methods
 * loop over the single-cell ones and advance a child progress context per cell.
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

public class EepromHidService extends AbstractHidService implements IEepromService
{

    private static final Logger LOGGER = Logger.getLogger(EepromHidService.class);
    
    /**
     * Upper bound (exclusive) of EEPROM addresses, 0x100
     */
    private static final int CODE_EEPROM_MAX_ADDRESS = 256;

    /**
     * Constructor
     * 
     * @param i_HIDSender
     */
    public EepromHidService(IHIDSender i_HIDSender)
    {
        super(i_HIDSender);
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public void verifyEepromWrite(int i_Address, int i_Value)
            throws ServiceException
    {
        // These run only with assertions enabled. Values are limited to 14 bits, so 16383 (0x3fff)
        // passes and 16384 fails.
        assert(i_Address >= 0);
        assert(i_Address < CODE_EEPROM_MAX_ADDRESS);
        assert(i_Value >= 0);
        assert(i_Value <= 0x3fff);

        final WriteEepromCommand command = new WriteEepromCommand(i_Address, i_Value);
        sendHIDData(command.getRawBytes());
        final byte[] responseBytes = getHIDData();
        final DoneResponse doneResponse = (DoneResponse)command.getResponse(responseBytes);

        // Both the done flag and an equal read-back are needed. && short-circuits, so no read is
        // sent when the write is not done. A failed read-back throws from eepromRead before
        // reaching the log below.
        if ((doneResponse.isDone()) && (i_Value == eepromRead(i_Address)))
        {
            return;
        }

        LOGGER.error("verifyEepromWrite failed");
        throw new ServiceException("verifyEepromWrite failed");
    }

    @Override
    public int eepromRead(int i_Address)
            throws ServiceException
    {
        final ReadEepromCommand command = new ReadEepromCommand(i_Address);
        sendHIDData(command.getRawBytes());
        final byte[] responseBytes = getHIDData();
        final ReadEepromData readEepromDataResponse = (ReadEepromData)command.getResponse(responseBytes);

        // The value is taken only from a response that reports itself valid.
        if (readEepromDataResponse.isValid())
        {
            return readEepromDataResponse.getValue();
        }
        
        LOGGER.error("eepromRead failed");
        throw new ServiceException("eepromRead failed");
    }

    @Override
    public int[] eepromMultiRead(IProgressContext progress, int i_Address, int length)
            throws ServiceException
    {
        assert(i_Address >= 0);
        assert(length >= 0);

        final IProgressContext childProgress = progress.pushContext();
        final int[] result = new int[length];
        for (int Index = 0; Index < length; Index++)
        {
            // The limit is set before each read, so for length 4 it moves to 0.25, 0.5, 0.75 and
            // 1.0. With length 0 the loop never runs and the division is never reached.
            childProgress.setLimitAsFraction((double) (Index + 1) / length);
            // The first failing read throws, and the partial array is dropped.
            result[Index] = eepromRead(i_Address + Index);
        }
        return result;
    }

    @Override
    public void verifyEepromMultiWrite(IProgressContext progress, int i_Address, int[] i_data)
            throws ServiceException
    {
        final IProgressContext subProgress = progress.pushContext();

        assert(i_Address >= 0);
        assert(i_data != null);

        final int length = i_data.length;
        assert(length >= 0);

        for (int Index = 0; Index < length; Index++)
        {
            subProgress.setLimitAsFraction((double) (Index + 1) / length);
            // Each cell is written and read back before the next one, so a mismatch stops the loop
            // with the earlier cells already written.
            verifyEepromWrite(i_Address + Index, i_data[Index]);
        }
    }
}
