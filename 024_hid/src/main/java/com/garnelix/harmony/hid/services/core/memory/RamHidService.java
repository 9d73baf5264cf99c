/*
 * Reads and writes single RAM bytes and turns interrupts on or off over HID. Each call sends one
 * command, reads the reply and has the command parse it. The read and write paths also call
 * selectivePingUnit after parsing and before checking the result. A write is accepted when the
 * device reports done and ramRead, which makes its own request, returns the written value.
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

public class RamHidService extends AbstractHidService implements IRamService
{

    private static final Logger LOGGER = Logger.getLogger(RamHidService.class);
    
    /**
     * Upper bound (exclusive) of RAM addresses, 0x100
     */
    private static final int CODE_EEPROM_MAX_ADDRESS = 256;

    /**
     * Constructor
     * 
     * @param i_HIDSender
     */
    public RamHidService(IHIDSender i_HIDSender)
    {
        super(i_HIDSender);
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public int ramRead(int i_Address)
            throws ServiceException
    {
        final ReadRamCommand command = new ReadRamCommand(i_Address);
        this.sendHIDData(command.getRawBytes());
        final byte[] responseBytes = this.getHIDData();
        final ReadRamData readRamDataResponse = (ReadRamData)command.getResponse(responseBytes);
        
        // It is called before the validity check, so it runs on failed reads too.
        selectivePingUnit();
        
        if (readRamDataResponse.isValid())
        {
            return readRamDataResponse.getValue();
        }
        
        LOGGER.error("ramRead failed");
        throw new ServiceException("Cannot read ram");
    }

    @Override
    public void verifyRamWrite(int i_Address, int i_Value)
            throws ServiceException
    {
        assert(i_Address >= 0);
        assert(i_Address < CODE_EEPROM_MAX_ADDRESS);
        assert(i_Value >= 0);
        // RAM cells hold one byte, 0 to 0xff, unlike the 14-bit EEPROM and program values.
        assert(i_Value <= 0xff);

        final WriteRamCommand command = new WriteRamCommand(i_Address, i_Value);
        this.sendHIDData(command.getRawBytes());
        final byte[] responseBytes = this.getHIDData();
        final DoneResponse doneResponse = (DoneResponse)command.getResponse(responseBytes);

        selectivePingUnit();
        
        // A verified write costs two round trips and two selectivePingUnit calls, one here and one
        // inside ramRead.
        if ((doneResponse.isDone()) && (i_Value == ramRead(i_Address)))
        {
            return;
        }
        
        LOGGER.error("verifyRamWrite failed");
        throw new ServiceException("Cannot write ram");
    }

    @Override
    public void setInterrupts(boolean i_IsOn)
            throws ServiceException
    {
        final EnableInterruptCommand command = new EnableInterruptCommand(i_IsOn);
        this.sendHIDData(command.getRawBytes());
        final byte[] responseBytes = this.getHIDData();
        final DoneResponse doneResponse = (DoneResponse)command.getResponse(responseBytes);
        
        if (doneResponse.isDone())
        {
            return;
        }
        // Unlike the other failure paths in this class, this one is not logged.
        throw new ServiceException("setInterrupts failed");
    }
}
