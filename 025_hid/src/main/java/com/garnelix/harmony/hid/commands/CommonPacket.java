/*
 * Builds and reads packets whose first byte packs a command code in the high nibble and a payload
 * length code in the low nibble, on top of the buffer and byte count inherited from IoPacket. A
 * sender calls setCommandCode on an empty packet, adds the payload bytes, then calls setNumBytes,
 * which ORs the length code into that same header byte. A reader calls getCommandCode and
 * getNumBytes on a received buffer. On reports wider than 16 bytes only a few lengths can be
 * encoded, so calculatePacketSize and calculateNumPacketsForData split data into chunks that step
 * down through 64, 32, 16 and 8 bytes less the overhead.
 */
package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;

public class CommonPacket
    extends IoPacket
{
    /**
     * Top-level command codes are multiples of 0x10, so they fill only the high nibble of the
     * header byte and leave the low nibble free for the length code.
     */
    public static final int COMMAND_INVALID = 0x00;
    public static final int COMMAND_GET_VERSION = 0x10;
    public static final int COMMAND_VERSION_DATA = 0x20;
    public static final int COMMAND_WRITE_FLASH = 0x30;
    public static final int COMMAND_WRITE_FLASH_DATA = 0x40;
    public static final int COMMAND_READ_FLASH = 0x50;
    public static final int COMMAND_READ_FLASH_DATA = 0x60;
    /**
     * Values below 0x10, like the MISC, CONFIG and RESET sub-codes further down, cannot serve as
     * header commands, since getCommandCode masks the low nibble away and would read any of them
     * as 0x00.
     */
    public static final int COMMAND_PROM_TYPE_MCU_FLASH = 0x01;
    public static final int COMMAND_PROM_TYPE_MCU_EEPROM = 0x02;
    public static final int COMMAND_PROM_TYPE_MCU_ID = 0x03;
    public static final int COMMAND_PROM_TYPE_EXT_FLASH = 0x04;
    public static final int COMMAND_START_IRCAP = 0x70;
    public static final int COMMAND_STOP_IRCAP = 0x80;
    public static final int COMMAND_IRCAP_DATA = 0x90;
    public static final int COMMAND_WRITE_MISC = 0xa0;
    public static final int COMMAND_READ_MISC = 0xb0;
    public static final int COMMAND_READ_MISC_DATA = 0xc0;
    public static final int COMMAND_MISC_EEPROM = 0x00;
    public static final int COMMAND_MISC_STATE = 0x01;
    public static final int COMMAND_MISC_INVALIDATE_FLASH = 0x02;
    public static final int COMMAND_MISC_QUEUE_ACTION = 0x03;
    public static final int COMMAND_MISC_PROGRAM = 0x04;
    public static final int COMMAND_MISC_INTERRUPT = 0x05;
    public static final int COMMAND_MISC_RAM = 0x06;
    public static final int COMMAND_MISC_REGISTER = 0x07;
    public static final int COMMAND_MISC_CLOCK_RECALCULATE = 0x08;
    public static final int COMMAND_MISC_QUEUE_EVENT = 0x09;
    public static final int COMMAND_MISC_RESTART_CONFIG = 0x0a;
    public static final int COMMAND_MISC_HARDWARE_FEATURE = 0x0c;
    public static final int CONFIG_CURRENT = 0x00;
    public static final int CONFIG_USER = 0x01;
    public static final int CONFIG_EMBEDDED = 0x02;
    public static final int CONFIG_STARTUP_TERMINATE = 0x00;
    public static final int CONFIG_STARTUP_DEFAULT = 0x01;
    public static final int CONFIG_STARTUP_PRE_CONFIG_UPDATE = 0x02;
    public static final int CONFIG_STARTUP_POST_CONFIG_UPDATE = 0x03;
    public static final int CONFIG_STARTUP_POST_FIRMWARE_UPDATE = 0x04;
    public static final int CONFIG_STARTUP_USBHOST_START_UPDATE = 0x05;
    public static final int CONFIG_STARTUP_USBHOST_STOP_UPDATE = 0x06;
    public static final int CONFIG_STARTUP_USBHOST_START_LEARN = 0x07;
    public static final int CONFIG_STARTUP_USBHOST_STOP_LEARN = 0x08;
    public static final int CONFIG_STARTUP_USBHOST_START_UPGRADE = 0x09;
    public static final int CONFIG_STARTUP_USBHOST_STOP_UPGRADE = 0x0a;
    public static final int COMMAND_MISC_INVALIDATE_EMBEDDED_FLASH = 0x0b;
    public static final int COMMAND_ERASE_FLASH = 0xd0;
    public static final int COMMAND_RESET = 0xe0;
    public static final int COMMAND_RESET_USB = 0x01;
    public static final int COMMAND_RESET_DEVICE = 0x02;
    public static final int COMMAND_RESET_DEVICE_DISCONNECT = 0x03;
    public static final int COMMAND_RESET_TEST_FINISH = 0x04;
    public static final int COMMAND_DONE = 0xf0;
    /**
     * Matches the 64-byte step that calculatePacketSize uses when it rounds chunk lengths.
     */
    public static final int DEFAULT_HID_PACKET_SIZE = 64;
    public static final int STATUS_NO_RESPONSE = 1;
    public static final int STATUS_INVALID_RESPONSE = 2;
    public static final int STATUS_COMMAND_FAILED = 3;
    /**
     * The private PacketType constructor makes these two instances the only direction tags, so
     * they can be compared by reference.
     */
    public static final PacketType PACKET_INPUT = new PacketType();
    public static final PacketType PACKET_OUTPUT = new PacketType();
    private PacketType m_Type;

    public static class PacketType {
        private PacketType() {}
    }

    /**
     * Creates an empty packet for building; i_Size becomes m_size, which decides which length
     * encoding setNumBytes and getNumBytes use.
     */
    public CommonPacket(PacketType i_Type, int i_Size)
    {
        super(i_Size);
        m_Type=i_Type;
    }

    /**
     * Wraps received bytes and always tags the packet as input, whatever the buffer holds.
     */
    public CommonPacket(byte[] buffer)
    {
        super(buffer);
        m_Type=PACKET_INPUT;
    }

    /**
     * Masks off the low nibble, so header 0x29 yields COMMAND_VERSION_DATA (0x20) whatever length
     * code it carries.
     */
    public int getCommandCode()
    {
        assert m_buffer != null;
        int returnValue = (m_buffer[0]&0xf0);
        return returnValue;
    }

    /**
     * Must be the first write to a fresh packet: it overwrites the whole header byte and sets the
     * count to 1, so payload bytes follow the header.
     */
    public void setCommandCode(int i_Code)
    {
        assert (m_CurrentNumBytes == 0);
        m_buffer[0] = (byte)i_Code;
        m_CurrentNumBytes = 1;
    }

    public int getNumBytes()
    {
        assert m_buffer != null;
        int NumBytes = (m_buffer[0] & 0x0f);

        // on reports larger than 16 bytes, values 8..10 encode the longer lengths
        if(m_size > 16 && NumBytes > 7) {
            // Example on a 64-byte report: header 0x29 has code 9, which maps to 31 payload bytes.
            // Codes above 10 hit the assert, and on reports of 16 bytes or less the code is read
            // literally, up to 15.
            switch (NumBytes) {
                case 8:
                    NumBytes = 15;
                    break;

                case 9:
                    NumBytes = 31;
                    break;

                case 10:
                    NumBytes = 63;
                    break;

                default:
                    assert false;
            }
        }
        assert NumBytes < m_size;

        return NumBytes;
    }

    /**
     * Inverse of getNumBytes: on reports wider than 16 bytes the lengths 15, 31 and 63 become
     * codes 8, 9 and 10. On smaller reports the raw length, up to 15, goes into the nibble.
     */
    public void setNumBytes(int i_NumBytes)
    {
        assert i_NumBytes < m_size;
        // The length must equal the bytes written after the header, so call this only after the
        // last payload byte is added.
        assert i_NumBytes == (m_CurrentNumBytes - 1);
        int magicBytes = i_NumBytes;
        if(m_size > 16) {
            switch (i_NumBytes) {
                case 15:
                    magicBytes = 8;
                    break;

                case 31:
                    magicBytes = 9;
                    break;

                case 63:
                    magicBytes = 10;
                    break;

                default:
                    assert i_NumBytes <= 7;
                    // With assertions off, a length that cannot be encoded, such as 20, is
                    // recorded as 7.
                    magicBytes = (i_NumBytes > 7) ? 7 : i_NumBytes;
            }
        }
        assert magicBytes <= 15;
        // The low nibble must still be zero from setCommandCode, because the length code is ORed
        // in rather than assigned.
        assert (m_buffer[0] & 0x0f) == 0;
        m_buffer[0] |= magicBytes;
    }

    /**
     * Counts the full payload-size packets first, then peels off the remainder with
     * calculatePacketSize until nothing is left. Example with 40 bytes, overhead 1 and a 64-byte
     * report: the payload is 63, so there are no full packets, and the 40 bytes split into 31, 7
     * and 2, giving 3 packets.
     */
    public static int calculateNumPacketsForData(int i_DataLength, int i_Overhead, int i_ReportSize)
    {
        assert i_DataLength > 0;
        assert i_ReportSize > 0;
        assert i_Overhead > 0;
        int PayloadSize = i_ReportSize - i_Overhead;
        assert PayloadSize > 0;

        int PartialSize = (i_DataLength % PayloadSize);
        int NumPackets = ((i_DataLength-PartialSize) / PayloadSize);
        assert PartialSize < PayloadSize;

        while (PartialSize > 0) {
            PartialSize -= calculatePacketSize(PartialSize, i_Overhead, i_ReportSize);
            NumPackets++;
        }
        return NumPackets;
    }

    /**
     * Returns how many of i_DataLength bytes the next packet should carry. When the data exceeds
     * the payload, the answer is the full payload. Otherwise, on reports wider than 16 bytes, it
     * is the largest of 64, 32, 16 or 8 minus the overhead that the data reaches, or the data
     * itself if it is smaller than all of them. On smaller reports any length up to the payload is
     * sent as is.
     */
    public static int calculatePacketSize(int i_DataLength, int i_Overhead, int i_ReportSize)
    {
        assert i_DataLength > 0;
        assert i_ReportSize > 0;
        assert i_Overhead > 0;
        int PayloadSize = i_ReportSize - i_Overhead;
        assert PayloadSize > 0;
        int NumBytes = i_DataLength;

        if (NumBytes > PayloadSize) {
            NumBytes = PayloadSize;
        }
        //we need to keep the packet size in 0-64, 0-32 etc .
        else if(i_ReportSize > 16) {
            // Example with overhead 1: 40 bytes give 31 and 9 bytes give 7, lengths that
            // setNumBytes encodes as 9 and 7.
            if (i_DataLength >= (64-i_Overhead))
                NumBytes = (64-i_Overhead);
            else if (i_DataLength >= (32-i_Overhead))
                NumBytes = (32-i_Overhead);
            else if (i_DataLength >= (16-i_Overhead))
                NumBytes = (16-i_Overhead);
            else if (NumBytes >= (8-i_Overhead))
                NumBytes = (8-i_Overhead);
        }
        return NumBytes;
    }
}
