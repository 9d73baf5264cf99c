/*
 * Writes and reads single program-memory words over HID in the same way as the EEPROM service,
 * with no multi-word helpers. Each call sends one command, waits for the reply and parses it
 * through the command. A write counts only when the device reports done and programRead returns
 * the same value; any failure is logged and thrown as ServiceException.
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

public class ProgramHidService extends AbstractHidService  implements IProgramService
{
    private static final Logger LOGGER = Logger.getLogger(ProgramHidService.class);
    /**
     * This is an exclusive bound on write addresses: 0 to 8191 pass the assertion.
     */
    private static final int CODE_PROGRAM_MAX_ADDRESS = 8192;

    /**
     * Constructor
     * 
     * @param i_HIDSender
     */
    public ProgramHidService(IHIDSender i_HIDSender)
    {
        super(i_HIDSender);
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public void verifyProgramWrite(int i_Address, int i_Value)
            throws ServiceException
    {
        // These are checked only with assertions enabled. Values must fit 14 bits, 0 to 0x3fff.
        assert  (i_Address >= 0);
        assert  (i_Address < CODE_PROGRAM_MAX_ADDRESS);
        assert  (i_Value >= 0);
        assert  (i_Value <= 0x3fff);

        final WriteProgramCommand command = new WriteProgramCommand(i_Address, i_Value);
        sendHIDData(command.getRawBytes());
        final byte[] responseBytes = getHIDData();
        final DoneResponse doneResponse = (DoneResponse)command.getResponse(responseBytes);

        // programRead runs only after a done write, and its own failure throws "Cannot read
        // program" instead of the message below.
        if ((doneResponse.isDone()) && (i_Value == programRead(i_Address)))
        {
            return;
        }

        LOGGER.error("verifyProgramWrite failed");
        throw new ServiceException("Cannot write program");
    }

    @Override
    public int programRead(final int i_Address)
            throws ServiceException
    {
        final ReadProgramCommand command = new ReadProgramCommand(i_Address);
        sendHIDData(command.getRawBytes());
        final byte[] responseBytes = getHIDData();
        final ReadProgramData readProgramDataResponse = (ReadProgramData)command.getResponse(responseBytes);
        
        if (readProgramDataResponse.isValid())
        {
            return readProgramDataResponse.getValue();
        }

        LOGGER.error("programRead failed");
        throw new ServiceException("Cannot read program");
    }
}
