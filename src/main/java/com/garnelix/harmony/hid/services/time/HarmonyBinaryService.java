package com.garnelix.harmony.hid.services.time;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.commands.QueueActionCommand;
import com.garnelix.harmony.hid.services.AbstractHidService;

import org.apache.log4j.Logger;

/**
 * This class provides clock services that are sent to the device as
 * queued binary operations.
 */
public class HarmonyBinaryService
    extends AbstractHidService
{
    private static final Logger LOGGER = Logger.getLogger(HarmonyBinaryService.class);

    /**
     * The constant opcode leaves the whole low byte free for its operand, so 0xE600 | 0x2A sends
     * 0xE62A.
     */
    private static final int PROCESS_PROCESSSETCONSTANT = 0xE600;
    private static final int PROCESS_CLOCKACTION = 0xFF80;
    private static final int PROCESS_CLOCKFREEZE = 0xFF10;

    // the value or index of each operation is ORed into the low bits of these commands

    // firmware version, major version in the upper bits and minor version in the low nibble
    private int m_FirmwareVersion = 0;

    /**
     * The product type of the device.
     */
    private int m_ProtocolVersion = 0;

    /**
     * The firmware type of the device.
     */
    private int m_FirmwareType = 0;

    /**
     * Create an instance of this class.
     * @param i_HIDSender The sender to use when sending to the HID.
     * @param i_SystemInfo The system information instance to use when initializing.
     */
    public HarmonyBinaryService(final IHIDSender i_HIDSender, final SystemInfo i_SystemInfo)
    {
        super(i_HIDSender);
        // Packs the version as major << 4 | minor, so 1.2 becomes 0x12; a minor above 15 would
        // spill into the major bits.
        m_FirmwareVersion =
            (((i_SystemInfo.getFirmwareMajorVersion()) << 4) | i_SystemInfo.getFirmwareMinorVersion());
        m_FirmwareType = i_SystemInfo.getFirmwareType();
        // Holds the product type; the clock checks below compare it against 2.
        m_ProtocolVersion = i_SystemInfo.getProductType();
    }

    /** Get service version.
     * @return service version
     */
    public int getVersion()
    {
        return 0;
    }

    /**
     * Check whether the clock functions are supported for the specified architecture type and firmware version.
     * @return True if supported otherwise false.
     */
    public boolean canSetClockSeconds()
    {
        // Only product type 2 running application firmware at packed version 5 or higher
        // qualifies; 0.4 packs to 4 and fails, 1.0 packs to 16 and passes.
        if ((m_ProtocolVersion == 2) && (m_FirmwareType == SystemInfo.FIRMWARE_TYPE_APPLICATION)
            && (m_FirmwareVersion >= ((0 << 4) | 5)))
        {
            return true;
        }
        return false;
    }

    /**
     * Freeze the device's time.
     * @throws ServiceException If there is an error invoking the service.
     */
    public void freezeClock()
        throws ServiceException
    {
        // Assertions run only with -ea, so callers must check canSetClockSeconds themselves;
        // TimeHidService does.
        assert (canSetClockSeconds());
        assert (m_ProtocolVersion == 2);
        // Bit 0 set freezes; thawClock sends the same opcode with bit 0 clear.
        sendOperation(PROCESS_CLOCKFREEZE | 1);
    }

    /**
     * Allow the device's time to continue.
     * @throws ServiceException If there is an error invoking the service.
     */
    public void thawClock()
        throws ServiceException
    {
        assert (canSetClockSeconds());
        assert (m_ProtocolVersion == 2);
        sendOperation(PROCESS_CLOCKFREEZE);
    }

    /**
     * Set the device's clock value for the specified index.
     *
     * @param i_Index Which index must be set.
     * @param i_Value The value to use for this index.
     *
     * @throws ServiceException If there is an error invoking the service.
     */
    public void setClock(final int i_Index, final int i_Value)
        throws ServiceException
    {
        assert (canSetClockSeconds());
        assert (m_ProtocolVersion == 2);
        // The index picks one of three clock bytes, 0 being the least significant.
        assert (i_Index >= 0);
        assert (i_Index < 3);
        LOGGER.info("Setting " + i_Index + " to " + i_Value);
        // The value is ORed in unmasked, so it must stay within 0..255 to leave the opcode intact.
        sendOperation(PROCESS_PROCESSSETCONSTANT | i_Value);
        // Sent after the constant it acts on; for index 2 this is 0xFF80 | 4 | 2 = 0xFF86.
        sendOperation((PROCESS_CLOCKACTION | 4) | i_Index);
    }

    /**
     * Send an operation command for the specified value.
     * 
     * @param i_Value The command value to use.
     *
     * @throws ServiceException If the invocation of the command is unsuccessful.
     */
    private void sendOperation(final int i_Value)
        throws ServiceException
    {
        // One request and one response per operation; a response that is not done throws, so the
        // rest of the sequence is not sent.
        QueueActionCommand command = new QueueActionCommand(i_Value);
        sendHIDData(command.getRawBytes());
        byte[] response = getHIDData();
        DoneResponse returnValue = command.getResponse(response);
        if (returnValue.isDone())
        {
            return;
        }
        LOGGER.info("Failed during SendOperation");
        throw new ServiceException("Failed during SendOperation");
    }
}
