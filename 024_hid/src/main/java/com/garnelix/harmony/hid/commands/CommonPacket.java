package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;

/**
 * Defines the base communication packet.
 */
public class CommonPacket extends IoPacket
{
    /**
     * Marks the direction of a packet.
     */
    public static class PacketType
    {
        /**
         * The constructor is private, so PACKET_INPUT and PACKET_OUTPUT are the only instances and
         * a direction is tested by reference.
         */
        private PacketType() {}
    }

    /** Defines an invalid command. WocketStream interprets this as Flush the buffer. */
    public static final int COMMAND_INVALID = 0x00;

    /** Defines a request for the version. */
    public static final int COMMAND_GET_VERSION = 0x10;
    /** Defines the version response. */
    public static final int COMMAND_VERSION_DATA = 0x20;

    /** Writes an N byte block to flash at address. N max is defined by report size. */
    public static final int COMMAND_WRITE_FLASH = 0x30;
    /** Defines the data packet for the write flash command. */
    public static final int COMMAND_WRITE_FLASH_DATA = 0x40;

    /** Reads an N byte block from flash at address. N max is defined by report size. */
    public static final int COMMAND_READ_FLASH = 0x50;
    /** Defines the data packet for the read flash command. */
    public static final int COMMAND_READ_FLASH_DATA = 0x60;
    /** Selects Flash in the PROMType of flash command. */
    public static final int COMMAND_PROM_TYPE_MCU_FLASH = 0x01;
    /** Selects EEPROM in the PROMType of flash command. */
    public static final int COMMAND_PROM_TYPE_MCU_EEPROM = 0x02;
    /** Selects MCU ID in the PROMType of flash command. */
    public static final int COMMAND_PROM_TYPE_MCU_ID = 0x03;
    /** Selects External Flash in the PROMType of flash command. */
    public static final int COMMAND_PROM_TYPE_EXT_FLASH = 0x04;

    /** Defines the command to start the ir capture hardware. */
    public static final int COMMAND_START_IRCAP = 0x70;
    /** Defines the command to stop the ir capture hardware. */
    public static final int COMMAND_STOP_IRCAP = 0x80;
    /** Defines the packet that sends Infrared data. */
    public static final int COMMAND_IRCAP_DATA = 0x90;

    /** Writes a byte of data into a field defined by DataField. */
    public static final int COMMAND_WRITE_MISC = 0xA0;

    /** Reads a word of data from a field defined by DataField. */
    public static final int COMMAND_READ_MISC = 0xB0;
    /** Defines the data packet for the read misc command. */
    public static final int COMMAND_READ_MISC_DATA = 0xC0;
    /** Reads or writes to the device's eeprom. */
    public static final int COMMAND_MISC_EEPROM = 0x00;
    /** Writes the current system state. */
    public static final int COMMAND_MISC_STATE = 0x01;
    /** Clears the in memory copy of the current config. This forces a flash read next time the currnet config is loaded. */
    public static final int COMMAND_MISC_INVALIDATE_FLASH = 0x02;
    /** Queues a test action for the current config. Assumes a set of registered trampolines. */
    public static final int COMMAND_MISC_QUEUE_ACTION = 0x03;
    /** Programs the flash. */
    public static final int COMMAND_MISC_PROGRAM = 0x04;
    /** Simulates an interrupt. */
    public static final int COMMAND_MISC_INTERRUPT = 0x05;
    /** Reads or writes to the device's ram .*/
    public static final int COMMAND_MISC_RAM = 0x06;
    /** Reads or writes to the device's registers.*/
    public static final int COMMAND_MISC_REGISTER = 0x07;
    /** Recalculates the clock to better support slower clocked devices.*/
    public static final int COMMAND_MISC_CLOCK_RECALCULATE = 0x08;
    /** Writes an event to flash, queues a test action for the current config.
     *
     * This call, which takes 1 event, is a combination of \ref COMMAND_MISC_QUEUE_ACTION and \ref FlashCommand::MODE_WRITE_EVENT "MODE_WRITE_EVENT" .
     * This command differs from the MODE_WRITE_EVENT of the common functionality in that it forces the wocket to execute the event.
     * The MODE_WRITE_EVENT option is for multiple events and does not have the test functionality.
     * This should only be used when the POD is not "connected" to the software sending these commands, otherwise it could get out of sync.
     * @see DataField For details on how to write an individual event.
     */
    public static final int COMMAND_MISC_QUEUE_EVENT = 0x09;
    /**
     * This command will restart the current config onthe wocket.
     *
     * This includes reloading the current hardware config and transmitting the EventActive State Machines.
     * If there isn't an explicit start state, the state 0 will be started and all the wockets will be reset to it.
     * This will also cause the wockets to reset.
     */
    public static final int COMMAND_MISC_RESTART_CONFIG = 0x0A;

    /** Sets the current config for the ReadMisc() and WriteMisc() commands. */
    public static final int CONFIG_CURRENT = 0x00;
    /** Sets the user config for the ReadMisc() and WriteMisc() commands. */
    public static final int CONFIG_USER = 0x01;
    /** Sets the embedded config for the ReadMisc() and WriteMisc() commands. */
    public static final int CONFIG_EMBEDDED = 0x02;

    /** Sets the startup mode to terminate when done. */
    public static final int CONFIG_STARTUP_TERMINATE = 0x00;
    /** Sets the startup mode to the normal pod entry point. */
    public static final int CONFIG_STARTUP_DEFAULT = 0x01;
    /** Tells the startup code that this is a pre config update bootload. */
    public static final int CONFIG_STARTUP_PRE_CONFIG_UPDATE = 0x02;
    /** Tells the startup code that this is a post config update bootload. */
    public static final int CONFIG_STARTUP_POST_CONFIG_UPDATE = 0x03;
    /** Tells the startup code that this is a post firmware update bootload. */
    public static final int CONFIG_STARTUP_POST_FIRMWARE_UPDATE = 0x04;
    /** Tells the startup code that this is a pod interaction from a usb host to start an update. */
    public static final int CONFIG_STARTUP_USBHOST_START_UPDATE = 0x05;
    /** Tells the startup code that this is a pod interaction from a usb host to stop an update. */
    public static final int CONFIG_STARTUP_USBHOST_STOP_UPDATE = 0x06;
    /** Tells the startup code that this is a pod interaction from a usb host to start learning an init state for a wocket. */
    public static final int CONFIG_STARTUP_USBHOST_START_LEARN = 0x07;
    /** Tells the startup code that this is a pod interaction from a usb host to stop learning an init state for a wocket. */
    public static final int CONFIG_STARTUP_USBHOST_STOP_LEARN = 0x08;
    /** Tells the startup code that this is a pod interaction from a usb host that it was upgrading the foliage firmware. */
    public static final int CONFIG_STARTUP_USBHOST_START_UPGRADE = 0x09;
    /** Tells the startup code that this is a pod interaction from a usb host that the foliage firmware upgrade is complete. */
    public static final int CONFIG_STARTUP_USBHOST_STOP_UPGRADE = 0x0a;

    /**
     * Erases one page of the flash starting at the address.
     */
    public static final int COMMAND_ERASE_FLASH = 0xD0;

    /** Initiates a reset of the Pod. */
    public static final int COMMAND_RESET = 0xE0;
    /** Initiates a reboot normally. */
    public static final int COMMAND_RESET_USB = 0x01;
    /** Initiates the hardware to handle special windows interaction. */
    public static final int COMMAND_RESET_DEVICE = 0x02;
    /** Tells the pod to boot up and disconnect from the usb. */
    public static final int COMMAND_RESET_DEVICE_DISCONNECT = 0x03;
    /** Allows the firmware update application on usbhost to indicate that it needs a restart. */
    public static final int COMMAND_RESET_TEST_FINISH = 0x04;

    /** Defines the command that signals the end of data from the pod. */
    public static final int COMMAND_DONE = 0xF0;

    /** Defines the default HID report size to use. Commands of greater size will be split into multiple packets. */
    public static final int DEFAULT_HID_PACKET_SIZE = 64;

    /** Packet received from the device. */
    public static final PacketType PACKET_INPUT = new PacketType();
    /** Packet sent to the device. */
    public static final PacketType PACKET_OUTPUT = new PacketType();

    /** Defines the direction of the packet. */
    private PacketType m_Type;

    /**
     * Create an outbound packet of a specific type and size
     * @param i_Type
     * @param i_Size
     */
    public CommonPacket(PacketType i_Type, int i_Size)
    {
        super(i_Size);
        // Outbound packets start empty; setCommandCode must be the first write.
        m_Type = i_Type;
    }

    /**
     * Create an inbound packet from a received buffer
     * @param i_Buffer
     */
    public CommonPacket(byte[] i_Buffer)
    {
        super(i_Buffer);
        // A packet built from a received buffer is always marked as input.
        m_Type = PACKET_INPUT;
    }

    /**
     * Gets the type of packet this is.
     * @return int Returns the one byte command code.
     */
    public int getCommandCode()
    {
        // Byte 0 packs the command into its high nibble and a length code into its low nibble, so
        // every command code must be a multiple of 0x10, and sub-codes such as the COMMAND_MISC_*
        // values travel in byte 1. Masking after the widening to int keeps the result in
        // 0x00..0xF0 even though Java bytes are signed. For example, 0x23 gives
        // COMMAND_VERSION_DATA.
        assert(m_buffer != null);

        // the lowest half byte is the number of bytes
        int returnValue = (int)(m_buffer[0] & 0xf0);

        return returnValue;
    }

    /**
     * Add the command code to the beginning of the packet.
     * @param i_Code Command code
     */
    public void setCommandCode(int i_Code)
    {
        // The command byte must come first, because the count check in setNumBytes treats
        // everything after byte 0 as data.
        assert(m_CurrentNumBytes == 0);
        // The low nibble of the code must be zero, since setNumBytes ORs the length code into it.
        m_buffer[0] = (byte)i_Code;
        m_CurrentNumBytes = 1;
    }

    /**
     * Gets the length of the data packet.
     * @return int Returns the number of bytes in the packet.
     */
    public int getNumBytes()
    {
        assert(m_buffer != null);

        // the lowest half byte is the number of bytes
        int NumBytes = (int)(m_buffer[0] & 0x0f);

        //
        // If the packet size is greater than 16 bytes, and the number of bytes is greater than 7
        // then the field size is greater than 3 bits. If so then
        // map the numbers 8-10 into 15-63
        //
        if (m_size > 0x10 && NumBytes > 7)
        {
            // In packets larger than 16 bytes, codes 8, 9 and 10 stand for 15, 31 and 63 data
            // bytes. With the command byte added, these fill packets of exactly 16, 32 and 64
            // bytes. For example, 0x48 in a 64-byte packet means 15 data bytes.
            switch (NumBytes)
            {
            case 8:
                NumBytes = 15;
                break;
            case 9:
                NumBytes = 31;
                break;
            case 10:
                NumBytes = 63;
                break;
            // Codes 11 to 15 have no meaning in large packets. With assertions disabled, the raw
            // nibble is returned as the count.
            default:
                assert(false);
                break;
            }
        }
        // The count excludes the command byte, so it is always less than the packet size.
        assert(NumBytes < m_size);

        return NumBytes;
    }

    /**
     * Set the number of bytes in the packet
     * This is added to the command field
     */
    public void setNumBytes(
            int i_NumBytes)
    {
        assert(i_NumBytes < m_size);
        // Call this only after all data bytes have been added. The count must equal the bytes
        // written after the command byte.
        assert(i_NumBytes == m_CurrentNumBytes - 1);

        // map the magic NumBytes fields that are greater than 3 bits into
        // the number that the field holds.
        int magicBytes = i_NumBytes;
        // Packets of 16 bytes or fewer store the count directly in the nibble, which allows 0 to
        // 15.
        if (m_size > 0x10)
        {
            switch (i_NumBytes)
            {
            case 15:
                magicBytes = 8;
                break;
            case 31:
                magicBytes = 9;
                break;
            case 63:
                magicBytes = 10;
                break;
            // In large packets, only 0 to 7, 15, 31 and 63 can be encoded, because codes 8 to 10
            // are reserved for the three larger sizes.
            default:
                assert(i_NumBytes <= 7);
                magicBytes = i_NumBytes;
                break;
            }
        }

        assert(magicBytes <= 15);
        // OR cannot clear bits, so the length may be set only once on a fresh command byte.
        assert((m_buffer[0] & 0x0f) == 0); // NumBytes == 0
        // For example, 31 bytes of flash data encode as 0x40 | 9 = 0x49.
        m_buffer[0] |= magicBytes;
    }

    /**
     * Calculates the number of HID packets required to send the data. This takes into account how much space is left over in the last packet.
     * This also handles the case where each packet has very specific sizes.
     * For example: if the partial packet is > 32 bytes, round down to 32 bytes, > 16 bytes, round down to 16 bytes, > 8 bytes, round down to 8 bytes.
     * @param i_DataLength Length of the data
     * @param i_Overhead Overhead of the header in the packet
     * @param i_ReportSize Maximum size of the packet (Largest command packet)
     * @return int Returns the number of packets needed to send the data.
     */
    static public int calculateNumPacketsForData(
            int i_DataLength,
            int i_Overhead,
            int i_ReportSize)
    {
        // For example, 100 bytes with overhead 1 and report size 64 give a payload of 63. That is
        // one full packet with 37 bytes left over. The 37 bytes split into 31, then 6, for 3
        // packets in all.
        assert(i_DataLength > 0);
        assert(i_ReportSize > 0);
        assert(i_Overhead > 0);

        int PayloadSize = i_ReportSize - i_Overhead;

        assert(PayloadSize > 0);

        // calculate how much would be left over if I sent N packets.
        int PartialSize = i_DataLength % PayloadSize;

        // this is how much I can send in those packets.
        int NumPackets = ((i_DataLength - PartialSize) / PayloadSize);

        assert(PartialSize < PayloadSize);

        // keep taking bytes out unti there is nothing left. Count the packets.
        while (PartialSize > 0)
        {
            // Each leftover chunk is sized by calculatePacketSize, so this count matches the
            // chunks a sender gets by calling it repeatedly.
            PartialSize = PartialSize - CommonPacket.calculatePacketSize(PartialSize, i_Overhead, i_ReportSize);
            NumPackets++;
        }

        // done.
        return NumPackets;
    }

    /**
     * Calculates the actual data in the command based on the supplied data length.
     * This gets around the case where the packet sizes don't support applying the max
     *  packet size.
     * For example:
     *  if the packet size is 41 bytes, and there is still ten bytes, you can't create
     *  an output packet of 41 bytes. This handles wrapping that into a 7 byte packet.
     *
     * @param i_DataLength Length of the data packet.
     * @param i_Overhead Number of header bytes in the packet.
     * @param i_ReportSize Size of the packet to send. Responsible for adjusting the payload until it is the correct size.
     * @return int Returns the lower supported packet size.
     */
    static public int calculatePacketSize(
            int i_DataLength,
            int i_Overhead,
            int i_ReportSize)
    {
        assert(i_DataLength > 0);
        assert(i_ReportSize > 0);
        assert(i_Overhead > 0);

        int PayloadSize = i_ReportSize - i_Overhead;

        assert(PayloadSize > 0);

        // The stepped sizes 64, 32, 16 and 8 are whole packet sizes including the header. With
        // overhead 1 they give 63, 31, 15 and 7, which are exactly the counts setNumBytes can
        // encode.
        int NumBytes = i_DataLength;

        // if this is a small packet, then leave it alone, or reset to the packet size we can support.
        if (NumBytes > PayloadSize)
        {
            // Cap at the maximum payload size.
            NumBytes = PayloadSize;
        }
        // only do this for larger packets, not the smaller 'legacy' packets.
        else if (i_ReportSize > 16)
        {
            // Round down to the largest supported packet size.
            if (i_DataLength >= 64 - i_Overhead)
            {
                // This branch is reached only when the payload is at least 64 minus the overhead,
                // that is, when the report size is at least 64.
                NumBytes = 64 - i_Overhead;
            }
            else if (i_DataLength >= 32 - i_Overhead)
            {
                NumBytes = 32 - i_Overhead;
            }
            else if (i_DataLength >= 16 - i_Overhead)
            {
                NumBytes = 16 - i_Overhead;
            }
            else if (NumBytes >= 8 - i_Overhead)
            {
                // Amounts below 8 minus the overhead are returned unchanged. For example, 6 bytes
                // with overhead 1 stay 6, which fits the 3-bit encoding.
                NumBytes = 8 - i_Overhead;
            }
        }

        // The result never exceeds the payload size. For example, 37 bytes with overhead 1 and
        // report 64 become 31, and the rest is left for later packets.
        return NumBytes;
    }
}
