package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;

import org.apache.log4j.Logger;

/**
 * Base for HID packets: byte 0 holds the command code in its high nibble and the payload byte
 * count in its low nibble, and payload bytes start at byte 1.
 */
public class CommonPacket extends IoPacket

{
  private Logger  g_logger = Logger.getLogger(CommonPacket.class);

	// Command Codes
	public static final int COMMAND_INVALID			= 0x00;
	/**
	 * Every command code keeps its low nibble zero, because setNumBytes ORs the byte count into
	 * that same nibble.
	 */
	public static final int COMMAND_GET_VERSION     = 0x10;
	public static final int COMMAND_VERSION_DATA	= 0x20;
	public static final int COMMAND_WRITE_FLASH     = 0x30;
	public static final int COMMAND_WRITE_FLASH_DATA= 0x40;
	public static final int COMMAND_READ_FLASH      = 0x50;
	public static final int COMMAND_READ_FLASH_DATA = 0x60;
    /**
     * PROM types are payload parameters, not command codes, so their values may overlap those of
     * other parameter groups.
     */
    public final static int COMMAND_PROM_TYPE_MCU_FLASH = 0x01; /**< Internal flash memory */
    public final static int COMMAND_PROM_TYPE_MCU_EEPROM = 0x02;/**< Internal eeprom memory */
    public final static int COMMAND_PROM_TYPE_MCU_ID = 0x03;    /**< MCU ID */
    public final static int COMMAND_PROM_TYPE_EXT_FLASH = 0x04; /**< External flash memory */
	public static final int COMMAND_START_IRCAP     = 0x70;
	public static final int COMMAND_STOP_IRCAP      = 0x80;
	public static final int COMMAND_IRCAP_DATA      = 0x90;
	public static final int COMMAND_WRITE_MISC      = 0xa0;
	public static final int COMMAND_READ_MISC       = 0xb0;
	public static final int COMMAND_READ_MISC_DATA  = 0xc0;
    /**
     * Misc sub-codes go in byte 1, right after the command byte; the Write*Command classes add
     * them first.
     */
    public final static int COMMAND_MISC_EEPROM = 0x00;			/**< parameter 2 for COMMAND_WRITE_MISC or COMMAND_READ_MISC */
    public final static int COMMAND_MISC_STATE = 0x01;			/**< parameter 2 for COMMAND_WRITE_MISC or COMMAND_READ_MISC */
    public final static int COMMAND_MISC_INVALIDATE_FLASH = 0x02;/**< parameter 2 for COMMAND_WRITE_MISC */
    public final static int COMMAND_MISC_QUEUE_ACTION = 0x03;   /**< parameter 2 for COMMAND_WRITE_MISC */
    public final static int COMMAND_MISC_PROGRAM = 0x04;        /**< parameter 2 for COMMAND_WRITE_MISC or COMMAND_READ_MISC */
    public final static int COMMAND_MISC_INTERRUPT = 0x05;      /**< parameter 2 for COMMAND_WRITE_MISC */
    public final static int COMMAND_MISC_RAM = 0x06;            /**< parameter 2 for COMMAND_WRITE_MISC or COMMAND_READ_MISC */
    public final static int COMMAND_MISC_REGISTER = 0x07;       /**< parameter 2 for COMMAND_WRITE_MISC or COMMAND_READ_MISC */
    public final static int COMMAND_MISC_CLOCK_RECALCULATE = 0x08;/**< parameter 2 for COMMAND_WRITE_MISC */
    public final static int COMMAND_MISC_QUEUE_EVENT = 0x09;    /**< parameter 2 for COMMAND_WRITE_MISC */
    public final static int COMMAND_MISC_RESTART_CONFIG = 0x0a; /**< parameter 2 for COMMAND_WRITE_MISC */
    public final static int COMMAND_MISC_HARDWARE_FEATURE = 0x0c;/**< parameter 2 for COMMAND_READ_MISC */

    // Configurations for COMMAND_MISC_RESTART_CONFIG
    public final static int CONFIG_CURRENT = 0x00;
    public final static int CONFIG_USER = 0x01;
    public final static int CONFIG_EMBEDDED = 0x02;

    // Startup entry points for COMMAND_MISC_RESTART_CONFIG
    public final static int CONFIG_STARTUP_TERMINATE = 0x00;
    public final static int CONFIG_STARTUP_DEFAULT = 0x01;
    public final static int CONFIG_STARTUP_PRE_CONFIG_UPDATE = 0x02;
    public final static int CONFIG_STARTUP_POST_CONFIG_UPDATE = 0x03;
    public final static int CONFIG_STARTUP_POST_FIRMWARE_UPDATE = 0x04;
    public final static int CONFIG_STARTUP_USBHOST_START_UPDATE = 0x05;
    public final static int CONFIG_STARTUP_USBHOST_STOP_UPDATE = 0x06;
    public final static int CONFIG_STARTUP_USBHOST_START_LEARN = 0x07;
    public final static int CONFIG_STARTUP_USBHOST_STOP_LEARN = 0x08;
    public final static int CONFIG_STARTUP_USBHOST_START_UPGRADE = 0x09;
    public final static int CONFIG_STARTUP_USBHOST_STOP_UPGRADE = 0x0a;
    public final static int COMMAND_MISC_INVALIDATE_EMBEDDED_FLASH = 0x0b;

    public static final int COMMAND_ERASE_FLASH     = 0xd0;
	public static final int COMMAND_RESET           = 0xe0;
    public final static int COMMAND_RESET_USB = 0x01;
    public final static int COMMAND_RESET_DEVICE = 0x02;
    public final static int COMMAND_RESET_DEVICE_DISCONNECT = 0x03;
    public final static int COMMAND_RESET_TEST_FINISH = 0x04;
    public static final int COMMAND_DONE            = 0xf0;
    public final static int DEFAULT_HID_PACKET_SIZE = 64;   /**< default (legacy) HID packet size */

    public final static int STATUS_NO_RESPONSE = 0x01; /**< Daughterboard did not respond */
    public final static int STATUS_INVALID_RESPONSE = 0x02; /**< Daughterboard response was not expected */
    public final static int STATUS_COMMAND_FAILED = 0x03; /**< Daughterboard did not perform the operation */
    
    private PacketType m_Type;

    /**
     * These two fixed instances act as an enum and are compared by identity.
     */
    public static final PacketType PACKET_INPUT = new PacketType();
    public static final PacketType PACKET_OUTPUT = new PacketType();

    public static class PacketType
    {
        /**
         * The constructor is private, so no other PacketType instances can exist.
         */
        private PacketType()
        { }
    }
    
    public CommonPacket(PacketType i_Type, int i_Size)
    {
    	super(i_Size);
        m_Type = i_Type;
    }
    
    /**
     * A packet built from received bytes is always marked as input.
     */
    public CommonPacket(byte[] buffer)
    {
    	super(buffer);
        m_Type = PACKET_INPUT;
    }

    public int getCommandCode()
    {
		assert (m_buffer != null);
		
		// The byte is sign-extended when widened to int. The mask drops both the extension and the
		// count nibble, so for example 0xC3 reads as 0xC0.
		int returnValue = m_buffer[0];
		returnValue &= 0x000000F0;
		return returnValue;
    }
    
    /**
     * Should only be used internally by the packet classes.
     * @param i_Code
     */
    public void setCommandCode(int i_Code)
    {
        assert(m_CurrentNumBytes == 0);
        // This must run first, on an empty packet, and the code's low nibble must be zero for
        // setNumBytes to work later.
        m_buffer[0] = (byte)(i_Code);
        m_CurrentNumBytes = 1;      // the command code is the first byte
    }

    /**
     * Decodes the byte count kept in the low nibble of the first byte.
     * For packets larger than 16 bytes the codes 8, 9 and 10 stand for 15, 31 and 63 bytes.
     */
    public int getNumBytes()
    {
		assert (m_buffer != null);
		
        int NumBytes = m_buffer[0] & 0x0F;
    	// Only packets larger than 16 bytes use the special codes; smaller packets store counts 0
    	// to 15 directly.
    	if(m_size > 16 && NumBytes > 7)
    	{
            switch(NumBytes)
            {
                case 8: NumBytes = 15;break;
                case 9: NumBytes = 31;break;
                case 10: NumBytes = 63;break;
                default:
                    assert(false);  // unexpected size code in the packet
            };
    	}
        // The count excludes byte 0, so a 64-byte packet holds at most 63.
        assert(NumBytes < m_size);
        
        return NumBytes;
    }
    
    /**
     * Should only be used internally by the packet classes.
     * @param i_NumBytes
     */
    public void setNumBytes(int i_NumBytes)
    {
        assert(i_NumBytes < m_size);        // have to fit in the packet
        // Call this after the last AddByte, because the count excludes the command byte. For
        // example, a code plus three AddByte calls leaves m_CurrentNumBytes at 4 and needs a count
        // of 3.
        assert(i_NumBytes == (m_CurrentNumBytes - 1));       // have to equal the number of bytes we've already added.
        
        // large packets encode their sizes with special codes
        int dwNumBytes = i_NumBytes;
    	// Above 16 bytes, only the counts 0–7, 15, 31 and 63 can be encoded; with assertions off,
    	// any other count above 7 is written as 7.
    	if(m_size > 16)
    	{
            switch(i_NumBytes)
            {
                case 15: dwNumBytes = 8; break;
                case 31: dwNumBytes = 9; break;
                case 63: dwNumBytes = 10; break;
                default:
                {
                    assert(i_NumBytes <= 7);        // last chance
                    if (i_NumBytes <= 7)
                        dwNumBytes = i_NumBytes;    // normal case
                    else
                        dwNumBytes = 7;             // largest plain size that can be encoded
                    break;
                }
            }
    	}
        assert(dwNumBytes <= 15);		// have to fit in 4 bits again
        assert((m_buffer[0] & 0x0F) == 0);	// nobody else has set this already
        
        // assumes that the command code is still already set in m_buffer[0]...
        m_buffer[0] |= dwNumBytes;
        
        // we don't increment our AddByte's count because we don't actually add a byte
    }

    /**
     * Counts the packets needed for i_DataLength: full payloads first, then the remainder split
     * into calculatePacketSize steps. For example, 100 bytes with overhead 4 and report size 64
     * gives a payload of 60, and the remaining 40 go as 28 + 12, so 3 packets.
     */
    static public int calculateNumPacketsForData(int i_DataLength, int i_Overhead, int i_ReportSize)
    {
        assert(i_DataLength > 0);
        assert(i_ReportSize > 0);
        assert(i_Overhead > 0);
        
        int PayloadSize = i_ReportSize - i_Overhead;
        assert(PayloadSize > 0);
        int PartialSize = i_DataLength % PayloadSize;			// first packet can have a partial buffer
		int NumPackets = (i_DataLength - PartialSize)/PayloadSize;
        assert(PartialSize < PayloadSize);		// can't have a partial buffer if NumPackets > 0
		
		// Each pass removes the largest allowed step that does not exceed what is left.
		while(PartialSize > 0)
		{
			int TempSize = CommonPacket.calculatePacketSize(PartialSize, i_Overhead, i_ReportSize);
			PartialSize -= TempSize;                 // covered by this packet
			NumPackets++;
		}
        return NumPackets;
    }

    /**
     * Returns how many data bytes the next packet carries. For reports above 16 bytes, a short
     * remainder is rounded down so that payload plus overhead totals 64, 32, 16 or 8. With
     * overhead 1 that gives 63, 31, 15 or 7, which are exactly the counts setNumBytes can encode.
     */
    static public int calculatePacketSize(int i_DataLength, int i_Overhead, int i_ReportSize)
    {
        assert(i_DataLength > 0);
        assert(i_ReportSize > 0);
        assert(i_Overhead > 0);
        
        int PayloadSize = i_ReportSize - i_Overhead;
        assert(PayloadSize > 0);
        
        int NumBytes = i_DataLength;
		// Data larger than the payload size always fills one whole packet, whatever the step
		// sizes.
		if(NumBytes > PayloadSize)      // more data to send than packet can hold...
			NumBytes = PayloadSize;     // max sized packet
		else if(i_ReportSize > 16) // larger report sizes
		{
			// protocol allows only certain packet sizes
			     if(i_DataLength >= DEFAULT_HID_PACKET_SIZE - i_Overhead)	NumBytes = DEFAULT_HID_PACKET_SIZE - i_Overhead;
			else if(i_DataLength >= 32 - i_Overhead)	NumBytes = 32 - i_Overhead;
			else if(i_DataLength >= 16 - i_Overhead)	NumBytes = 16 - i_Overhead;
			else if(NumBytes >= 8 - i_Overhead)	            NumBytes = 8 - i_Overhead;
		}
		// A remainder below the smallest step is returned unchanged, as is any remainder when the
		// report is 16 bytes or less.
		return NumBytes;
    }
};
