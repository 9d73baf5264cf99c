package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;

import org.apache.log4j.Logger;

/**
 * The Class CommonPacket.
 */
public class CommonPacket extends IoPacket
{
    
    /** The g_logger. */
    private Logger g_logger = Logger.getLogger(CommonPacket.class);
    
	//******************************************************************************************
	// Command codes that are specific to Harmony, that have been
	// agglomorated into One sub class,
	// The assumption here is that all the commands that are derived from
	// IoCommandPacket
	// will have a defined COMMAND CODE.

	/** The Constant COMMAND_INVALID. */
	public static final int COMMAND_INVALID = 0x00;

	/** The Constant COMMAND_GET_VERSION. */
	public static final int COMMAND_GET_VERSION = 0x10;

	/** The Constant COMMAND_VERSION_DATA. */
	public static final int COMMAND_VERSION_DATA = 0x20;

	/** The Constant COMMAND_WRITE_FLASH. */
	public static final int COMMAND_WRITE_FLASH = 0x30;

	/** The Constant COMMAND_WRITE_FLASH_DATA. */
	public static final int COMMAND_WRITE_FLASH_DATA = 0x40;

	/** The Constant COMMAND_READ_FLASH. */
	public static final int COMMAND_READ_FLASH = 0x50;

	/** The Constant COMMAND_READ_FLASH_DATA. */
	public static final int COMMAND_READ_FLASH_DATA = 0x60;

	/** The Constant COMMAND_PROM_TYPE_MCU_FLASH. */
	public static final int COMMAND_PROM_TYPE_MCU_FLASH = 0x01;

	/** The Constant COMMAND_PROM_TYPE_MCU_EEPROM. */
	public static final int COMMAND_PROM_TYPE_MCU_EEPROM = 0x02;

	/** The Constant COMMAND_PROM_TYPE_MCU_ID. */
	public static final int COMMAND_PROM_TYPE_MCU_ID = 0x03;

	/** The Constant COMMAND_PROM_TYPE_EXT_FLASH. */
	public static final int COMMAND_PROM_TYPE_EXT_FLASH = 0x04;

	/** The Constant COMMAND_START_IRCAP. */
	public static final int COMMAND_START_IRCAP = 0x70;

	/** The Constant COMMAND_STOP_IRCAP. */
	public static final int COMMAND_STOP_IRCAP = 0x80;

	/** The Constant COMMAND_IRCAP_DATA. */
	public static final int COMMAND_IRCAP_DATA = 0x90;

	/** The Constant COMMAND_WRITE_MISC. */
	public static final int COMMAND_WRITE_MISC = 0xA0;

	/** The Constant COMMAND_READ_MISC. */
	public static final int COMMAND_READ_MISC = 0xB0;

	/** The Constant COMMAND_READ_MISC_DATA. */
	public static final int COMMAND_READ_MISC_DATA = 0xC0;

	/** The Constant COMMAND_MISC_EEPROM. */
	public static final int COMMAND_MISC_EEPROM = 0x00;

	/** The Constant COMMAND_MISC_STATE. */
	public static final int COMMAND_MISC_STATE = 0x01;

	/** The Constant COMMAND_MISC_INVALIDATE_FLASH. */
	public static final int COMMAND_MISC_INVALIDATE_FLASH = 0x02;

	/** The Constant COMMAND_MISC_QUEUE_ACTION. */
	public static final int COMMAND_MISC_QUEUE_ACTION = 0x03;

	/** The Constant COMMAND_MISC_PROGRAM. */
	public static final int COMMAND_MISC_PROGRAM = 0x04;

	/** The Constant COMMAND_MISC_INTERRUPT. */
	public static final int COMMAND_MISC_INTERRUPT = 0x05;

	/** The Constant COMMAND_MISC_RAM. */
	public static final int COMMAND_MISC_RAM = 0x06;

	/** The Constant COMMAND_MISC_REGISTER. */
	public static final int COMMAND_MISC_REGISTER = 0x07;

	/** The Constant COMMAND_MISC_CLOCK_RECALCULATE. */
	public static final int COMMAND_MISC_CLOCK_RECALCULATE = 0x08;

	/** The Constant COMMAND_MISC_QUEUE_EVENT. */
	public static final int COMMAND_MISC_QUEUE_EVENT = 0x09;

	/** The Constant COMMAND_MISC_RESTART_CONFIG. */
	public static final int COMMAND_MISC_RESTART_CONFIG = 0x0A;

	/** The Constant COMMAND_MISC_HARDWARE_FEATURE. */
	public static final int COMMAND_MISC_HARDWARE_FEATURE = 0x0C;

	/** The Constant CONFIG_CURRENT. */
	public static final int CONFIG_CURRENT = 0x00;

	/** The Constant CONFIG_USER. */
	public static final int CONFIG_USER = 0x01;

	/** The Constant CONFIG_EMBEDDED. */
	public static final int CONFIG_EMBEDDED = 0x02;

	/** The Constant CONFIG_STARTUP_TERMINATE. */
	public static final int CONFIG_STARTUP_TERMINATE = 0x00;

	/** The Constant CONFIG_STARTUP_DEFAULT. */
	public static final int CONFIG_STARTUP_DEFAULT = 0x01;

	/** The Constant CONFIG_STARTUP_PRE_CONFIG_UPDATE. */
	public static final int CONFIG_STARTUP_PRE_CONFIG_UPDATE = 0x02;

	/** The Constant CONFIG_STARTUP_POST_CONFIG_UPDATE. */
	public static final int CONFIG_STARTUP_POST_CONFIG_UPDATE = 0x03;

	/** The Constant CONFIG_STARTUP_POST_FIRMWARE_UPDATE. */
	public static final int CONFIG_STARTUP_POST_FIRMWARE_UPDATE = 0x04;

	/** The Constant CONFIG_STARTUP_USBHOST_START_UPDATE. */
	public static final int CONFIG_STARTUP_USBHOST_START_UPDATE = 0x05;

	/** The Constant CONFIG_STARTUP_USBHOST_STOP_UPDATE. */
	public static final int CONFIG_STARTUP_USBHOST_STOP_UPDATE = 0x06;

	/** The Constant CONFIG_STARTUP_USBHOST_START_LEARN. */
	public static final int CONFIG_STARTUP_USBHOST_START_LEARN = 0x07;

	/** The Constant CONFIG_STARTUP_USBHOST_STOP_LEARN. */
	public static final int CONFIG_STARTUP_USBHOST_STOP_LEARN = 0x08;

	/** The Constant CONFIG_STARTUP_USBHOST_START_UPGRADE. */
	public static final int CONFIG_STARTUP_USBHOST_START_UPGRADE = 0x09;

	/** The Constant CONFIG_STARTUP_USBHOST_STOP_UPGRADE. */
	public static final int CONFIG_STARTUP_USBHOST_STOP_UPGRADE = 0x0A;

	/** The Constant COMMAND_MISC_INVALIDATE_EMBEDDED_FLASH. */
	public static final int COMMAND_MISC_INVALIDATE_EMBEDDED_FLASH = 0x0B;

	/** The Constant COMMAND_ERASE_FLASH. */
	public static final int COMMAND_ERASE_FLASH = 0xD0;

	/** The Constant COMMAND_RESET. */
	public static final int COMMAND_RESET = 0xE0;

	/** The Constant COMMAND_RESET_USB. */
	public static final int COMMAND_RESET_USB = 0x01;

	/** The Constant COMMAND_RESET_DEVICE. */
	public static final int COMMAND_RESET_DEVICE = 0x02;

	/** The Constant COMMAND_RESET_DEVICE_DISCONNECT. */
	public static final int COMMAND_RESET_DEVICE_DISCONNECT = 0x03;

	/** The Constant COMMAND_RESET_TEST_FINISH. */
	public static final int COMMAND_RESET_TEST_FINISH = 0x04;

	/** The Constant COMMAND_DONE. */
	public static final int COMMAND_DONE = 0xF0;

	//******************************************************************************************

	// DEFAULT PACKET SIZE
    /** The Constant DEFAULT_HID_PACKET_SIZE. */
    public static final int DEFAULT_HID_PACKET_SIZE = 64;
    
    /** The Constant STATUS_NO_RESPONSE. */
	public static final int STATUS_NO_RESPONSE = 0x01;
    
    /** The Constant STATUS_INVALID_RESPONSE. */
    public static final int STATUS_INVALID_RESPONSE = 0x02;
    
    /** The Constant STATUS_COMMAND_FAILED. */
    public static final int STATUS_COMMAND_FAILED = 0x03;

	// Packet types
	// Packets are either input or output
	/**
	 * The Class PacketType.
	 */
	public static class PacketType {
		
		/**
		 * Instantiates a new packet type.
		 */
		private PacketType() {
		}
	}

	/** The Constant PACKET_INPUT. */
	public static final PacketType PACKET_INPUT = new PacketType();
	
	/** The Constant PACKET_OUTPUT. */
	public static final PacketType PACKET_OUTPUT = new PacketType();

	/** The m_ type. */
	private PacketType m_Type;

	/**
	 * Instantiates a new common packet.
	 * 
	 * @param i_Type
	 *            the i_ type
	 * @param i_Size
	 *            the i_ size
	 */
	public CommonPacket(PacketType i_Type, int i_Size) {
		// Create packet of PacketType input by the caller.
		// Note: Once the type is set, it is never cleared or unset
		super(i_Size);

		// The type is set once here; nothing in this class changes it afterwards.
		m_Type = i_Type;
	}

	/**
	 * Instantiates a new common packet.
	 * 
	 * @param buffer
	 *            the buffer
	 */
	public CommonPacket(byte[] buffer) {
		// Create HID packet of PacketType Input by the caller.
		super(buffer);

		// A packet wrapped around an existing buffer is treated as received, so it is always an
		// input packet.
		m_Type = PACKET_INPUT;
	}

	// Accessors
	/**
	 * Gets the command code.
	 * 
	 * @return the command code
	 */
	public int getCommandCode() {
		assert (m_buffer != null);

		// Byte 0 carries the command in its high nibble and a size code in its low nibble. For
		// example, 0x59 reads back as command 0x50.
		int returnValue = m_buffer[0] & 0xF0;


		return returnValue;
	}


	
	/**
	 * Sets the command code.
	 * 
	 * @param i_Code
	 *            the new command code
	 */
	public void setCommandCode(int i_Code) {
		// The command must be the first byte written. Its low nibble must be zero, because
		// setNumBytes later ORs the size code into the same byte and asserts that nibble is still
		// clear.
		assert (m_CurrentNumBytes == 0);
		m_buffer[0] = (byte) i_Code;
		// From here on the count includes the header byte, which is why setNumBytes expects one
		// less than this count.
		m_CurrentNumBytes = 1;
	}


	
	/**
	 * Gets the num bytes.
	 * 
	 * @return the num bytes
	 */
	public int getNumBytes() {
		assert (m_buffer != null);

		// The low nibble is a size code, not always the length itself.
		int NumBytes = m_buffer[0] & 0xF;

		// Packets of 16 bytes or less read the nibble as a literal length from 0 to 15. Larger
		// packets keep 0 to 7 literal and use codes 8, 9 and 10 for 15, 31 and 63 data bytes.
		// Codes 11 to 15 trip the assertion and are returned unchanged.
		if (m_size > 16) {
			// Map the various starting bytes to their data equivalents
			if (NumBytes > 7) {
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
					assert (false);
					break;
				}
			}
		}

		// The data length excludes the header byte, so it must stay below the packet size.
		assert (NumBytes < m_size);

		return NumBytes;
	}

	/**
	 * Sets the num bytes.
	 * 
	 * @param i_NumBytes
	 *            the new num bytes
	 */
	public void setNumBytes(int i_NumBytes) {
		// Call this last, after the command and all data bytes are in the buffer. Pass the data
		// count only, without the header byte.
		assert (i_NumBytes < m_size);

		// We should always have one too few bytes in the buffer when setting
		// this.  If not, there's probably a bug...
		assert (i_NumBytes == (m_CurrentNumBytes -1));
		int magicBytes = i_NumBytes;
		// This is the inverse of the mapping in getNumBytes. For example, 31 data bytes in a
		// 64-byte packet encode as 9. In packets of 16 bytes or less the length is stored as is.
		if (m_size > 16) {

			// Map the data bytes to their starting byte equivalents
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
				assert (i_NumBytes <= 7);
				if (i_NumBytes <= 7) {
					magicBytes = i_NumBytes;
				} else {
					// Error!  Return 7, as that's a "group 0" size
					magicBytes = 7;
				}
			}

		}

		// The magic bytes should be no greater than 15
		assert (magicBytes <= 0xF);

		// We should not have already set the size!
		assert ((m_buffer[0] & 0xF) == 0);

		// OR rather than assignment keeps the command code in the high nibble. A second call would
		// merge two size codes, which the assertion above guards against.
		m_buffer[0] |= magicBytes;
	}

	// Other useful calculators...
	/**
	 * Calculate num packets for data.
	 * 
	 * @param i_DataLength
	 *            the i_ data length
	 * @param i_Overhead
	 *            the i_ overhead
	 * @param i_ReportSize
	 *            the i_ report size
	 * 
	 * @return the int
	 */
	public static int calculateNumPacketsForData(int i_DataLength,
			int i_Overhead, int i_ReportSize) {
		assert (i_DataLength > 0);
		assert (i_ReportSize > 0);
		assert (i_Overhead > 0);

		// Bytes of data each packet can carry after its overhead.
		int PayloadSize = i_ReportSize - i_Overhead;
		assert (PayloadSize > 0);

		// Whole full-size packets are counted directly; only the remainder is split further.
		int PartialSize = i_DataLength % PayloadSize;
		int NumPackets = (i_DataLength - PartialSize) / PayloadSize;
		assert (PartialSize < PayloadSize);

		// The remainder is broken into the sizes calculatePacketSize picks, so it can cost several
		// packets. With a 64-byte report and 1 byte of overhead, 150 bytes give 2 packets of 63
		// and a remainder of 24. That remainder is sent as 15, 7 and 2, for 5 packets in all.
		while (PartialSize > 0) {
			PartialSize -= calculatePacketSize(PartialSize, i_Overhead,
					i_ReportSize);
			NumPackets++;
		}
		return NumPackets;
	}

	/**
	 * Calculate packet size.
	 * 
	 * @param i_DataLength
	 *            the i_ data length
	 * @param i_Overhead
	 *            the i_ overhead
	 * @param i_ReportSize
	 *            the i_ report size
	 * 
	 * @return the int
	 */
	public static int calculatePacketSize(int i_DataLength, int i_Overhead,
			int i_ReportSize) {

		assert (i_DataLength > 0);
		assert (i_ReportSize > 0);
		assert (i_Overhead > 0);

		int PayloadSize = i_ReportSize - i_Overhead;
		assert (PayloadSize > 0);

		// We generally always attempt to pack the highest number of bytes
		// that we can in order to squeeze out the behaviour that each nibble
		// may limit... Here we try to do that logic explicitly, in order to
		// make sure the calculater can generate a 16 byte packet, for
		// example, without
		// breaking the payload into two pieces.  With the default 64
		// byte MTU size, it's not critical to save space, however, on
		// smaller packets (i.e. 20 or 32 size MTU) it certainly can be
		// advantageous to use larger nibble packets
		int NumBytes = i_DataLength;

		// If we can pack a larger data, use that instead...
		if (NumBytes > PayloadSize) {
			// Can't be larger than the payload size
			NumBytes = PayloadSize;
		} else if (i_ReportSize > 16) {
			// Yikes.  We can add additional logic here to calculate if we may
			// use a smaller COMMAND_PACKET_NIBBLES size as well.  Note that
			// they may not all be exact powers of 2, so add a reduction
			// for the overhead!
			if (i_DataLength >= (64 - i_Overhead)) {
				// Lengths are rounded down to 64, 32, 16 or 8 less the overhead. With 1 byte of
				// overhead these are 63, 31, 15 and 7, the lengths the size nibble can encode in
				// packets over 16 bytes. For example, 40 bytes yields 31.
				NumBytes = (64 - i_Overhead);
			} else if (i_DataLength >= (32 - i_Overhead)) {
				NumBytes = (32 - i_Overhead);
			} else if (i_DataLength >= (16 - i_Overhead)) {
				NumBytes = (16 - i_Overhead);
			} else if (NumBytes >= (8 - i_Overhead)) {
				// Below 8 minus the overhead the length is kept as is, since small lengths are
				// encoded literally.
				NumBytes = (8 - i_Overhead);
			}
		}
		// Reports of 16 bytes or less skip the rounding and return the length capped at the
		// payload size.
		return NumBytes;
	}
}
