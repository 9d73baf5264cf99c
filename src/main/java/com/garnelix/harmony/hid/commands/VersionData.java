package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

/**
 * Contains the version of the current firmware, memory used and board revision.
 * 
 * See description in main class
 * 
 * Firmware Version: Upper nibble: Major, Lower nibble: Minor
 * Hardware Version: Board Revision 
 * Memory Manufacturer: Code according to JEDEC 42.4 spec, (2 bytes) Msb, Lsb 
 * Memory Device: Code according to JEDEC 42.4 spec, (4 bytes) Msb, 2nd byte, 3rd byte, Lsb
 */
public class VersionData extends CommonPacket
{
	public VersionData(byte[] i_Data)
	{
		super(i_Data);
	}
	
	public VersionData(int i_ProductType, int i_FirmwareMajorVersion, int i_FirmwareMinorVersion, int i_FirmwareType, int i_Skin, int i_BoardRevision, int i_MemoryManufacturer, int i_MemoryDevice)
	{
		this(i_ProductType,
				i_FirmwareMajorVersion,
				i_FirmwareMinorVersion,
				i_FirmwareType,
				i_Skin,
				i_BoardRevision,
				i_MemoryManufacturer,
				i_MemoryDevice,
				0, 
				0, 
				0, 
				0,
				0, 
				0, 
				0, 
				0, 
				0, 
				0, 
				0, 
				0); 
		
	}
	
	/**
	 * Create MessageFrame
	 * @param i_FirmwareMajorVersion 0-15, 0 Development, other Released firmware versions
	 * @param i_FirmwareMinorVersion =1, Default Firmware (Production), >1, Custom firmware
	 * @param i_FirmwareType 0: Production, 1: Debug/Engineering sigle threaded, 2: Debug/Engineering Multi-threaded
	 * @param i_BoardRevision
	 * @param i_MemoryManufacturer
	 * @param i_MemoryDevice
	 */
	public VersionData( 	int i_ProductType,
							int i_FirmwareMajorVersion, 
							int i_FirmwareMinorVersion, 
							int i_FirmwareType, 
							int i_Skin, 
							int i_BoardRevision, 
							int i_MemoryManufacturer, 
							int i_MemoryDevice,
							int i_BootloaderMajorVersion,
							int i_BootloaderMinorVersion,
							int i_PICLibraryMajorVersion,
							int i_PICLibraryMinorVersion,
							int i_CPLDMajorVersion,
							int i_CPLDMinorVersion,
							int i_SafeModeMajorVersion,
							int i_SafeModeMinorVersion,
							int i_NormalModeMajorVersion,
							int i_NormalModeMinorVersion,
							int i_ZwaveMajorVersion,
							int i_ZwaveMinorVersion)
	{
		// The size is the command byte plus the count set below: 6 for product type 2, 16 for type
		// 12 and 8 otherwise. All three are 16 or less, so setNumBytes stores the counts 5, 15 and
		// 7 directly.
		super(PACKET_INPUT, i_ProductType == 2 ? 6 : i_ProductType == 12 ? 16 : 8); // Set data size for buffer construction
		
		setCommandCode(COMMAND_VERSION_DATA);
		// Major goes in the high nibble and minor in the low, each cut to 4 bits; for example, 2
		// and 3 give 0x23.
		AddByte( (i_FirmwareMajorVersion <<4) & 0xF0 | (i_FirmwareMinorVersion & 0x0F) );
		AddByte( (i_BoardRevision) );
		// Device is written before manufacturer, and getMemoryDevice and getMemoryManufacturer
		// read bytes 3 and 4 in that order.
		AddByte( (i_MemoryDevice) );
		AddByte( (i_MemoryManufacturer) );
		if (i_ProductType == 2)
		{
			// With only five bytes, getNumBytes stays below 7, so the architecture, skin and
			// protocol fields count as not set.
			AddByte( (i_FirmwareType) ); // For first hardware version Msb is firmware type in case its not an INPUT_REPORT
			setNumBytes(5);
		}
		else if (i_ProductType == 12)
		{
			// Product type goes in the high nibble and firmware type in the low;
			// getArchitectureVersion and getFirmwareType read them back from byte 5.
			AddByte( (i_ProductType << 4 & 0xf0) | ( i_FirmwareType & 0x0f));
			AddByte ((i_Skin));
			//product type included here since version max is 15
			AddByte(i_ProductType);
			
			// Bytes 8 to 13 are major/minor nibble pairs, read by the bootloader, PIC library,
			// CPLD, safe mode, normal mode and ZWave getters in that order.
			AddByte( (i_BootloaderMajorVersion <<4) & 0xF0 | (i_BootloaderMinorVersion & 0x0F) );
			AddByte( (i_PICLibraryMajorVersion <<4) & 0xF0 | (i_PICLibraryMinorVersion & 0x0F) );
			AddByte( (i_CPLDMajorVersion <<4) & 0xF0 | (i_CPLDMinorVersion & 0x0F) );
			AddByte( (i_SafeModeMajorVersion <<4) & 0xF0 | (i_SafeModeMinorVersion & 0x0F) );
			AddByte( (i_NormalModeMajorVersion <<4) & 0xF0 | (i_NormalModeMinorVersion & 0x0F) );
			AddByte( (i_ZwaveMajorVersion <<4) & 0xF0 | (i_ZwaveMinorVersion & 0x0F) );
			
			setNumBytes(15);
		}
		else
		{
			// Uses the same layout for bytes 5 to 7 as the product type 12 branch, without the
			// extra version bytes.
			AddByte( (i_ProductType << 4 & 0xf0) | ( i_FirmwareType & 0x0f)); // For newer hardware, add product family code in Msb to firmware type
			AddByte ((i_Skin));
			//product type included here since version max is 15
			AddByte(i_ProductType);
			setNumBytes(7);
		}
	}

	/**
	 * Indicate whether frame contains valid data
	 */
	public boolean isValid()
	{
		// The command code must be correct
		if (getCommandCode() == COMMAND_VERSION_DATA )
		{
			// Only the command code is checked here; the byte count is left to the is...Set
			// methods.
			return true;
		}

		return false;
	}

	/**
	 * Returns the packed byte, which convertToSystemInfo splits into major and minor.
	 */
	public int getFirmwareVersion()
	{
		assert(getNumBytes() >= 5);
		return GetByte(1);
	}
	
	public int getHardwareVersion()
	{
		assert(getNumBytes() >= 5);
		return GetByte(2);
	}

	public int getMemoryDevice()
	{
		assert(getNumBytes() >= 5);
		return GetByte(3);
	}

	public int getMemoryManufacturer()
	{
		assert(getNumBytes() >= 5);
		return GetByte(4);
	}

	/**
	 * True if the architecture version is set
	 */
	public boolean isArchitectureVersionSet()
	{
		// A count of seven or more means bytes 5 to 7 are present, which holds for every layout
		// except product type 2.
		if (getNumBytes() >= 7)
			return true;
		
		return false;
	}
	
	/**
	 * Returns the architecture version, returns the following
	 * 0 = Unspecified
	 * 1 = Not used (used by unreleased revision)
	 * 2 = MKII
	 * 3 = Zito
	 */
	public int getArchitectureVersion()
	{
		assert(isArchitectureVersionSet());
		// Reads the high nibble of byte 5, which the constructor fills from the product type.
		return GetByte(5) >> 4;
	}
	

	/**
	 * Returns the firmware type
	 * 
	 * 0=Production, 1=Development
	 */
	public int getFirmwareType()
	{
		// There is no count check here. In the five-byte layout, byte 5 holds the firmware type
		// alone, so only its low nibble is returned.
		return GetByte(5) & 0x0f;
	}
	
	/**
	 * 1 if skin is set
	 */
	public boolean isSkinVersionSet()
	{
		if (getNumBytes() >= 7)
			return true;
		
		return false;
	}
		
	/**
	 * If not 0, identifies a version of the skin
	 */
	public int getSkinVersion()
	{
		assert(isSkinVersionSet());
		return GetByte(6);
	}

	/**
	 * 1 if protocol version is set
	 */
	public boolean isProtocolVersionSet()
	{
		if (getNumBytes() >= 7)
			return true;
		
		return false;
	}

	/**
	 * If not 0, specifies the protocol version (primarily applies to old console)
	 */
	public int getProtocolVersion()
	{
		assert(isProtocolVersionSet());
		return GetByte(7);
	}

	/**
	 * 1 if bootloader version is set
	 */
	public boolean isBootloaderVersionSet()
	{
		if (getNumBytes() >= 15)
			return true;
		
		return false;
	}

	/**
	 * If not 0, specifies the bootloader version
	 */
	public int getBootloaderVersion()
	{
		assert(getNumBytes() >= 15);
		return GetByte(8);
	}

	/**
	 * True if asking for safe mode after reboot is supported 
	 */
	public boolean isSafeModeVersionSet()
	{
		// A zero byte counts as not supported, so a version of 0.0 here reads as unset.
		if (getNumBytes() >= 15)
		{
			return GetByte(11) != 0;
		}
		else
		{
			return false;
		}	
	}
	
	/**
	 * If not 0, specifies the safe mode firmware version
	 */
	public int getSafeModeVersion()
	{
		assert(getNumBytes() >= 15);
		return GetByte(11);
	}

	/**
	 * True if asking for normal mode after reboot is supported 
	 */
	public boolean isNormalModeVersionSet()
	{
		if (getNumBytes() >= 15)
		{
			return GetByte(12) != 0;
		}
		else
		{
			return false;
		}	
	}
	
	/**
	 * If not 0, specifies the normal mode firmware
	 */
	public int getNormalModeVersion()
	{
		assert(getNumBytes() >= 15);
		return GetByte(12);
	}

	/**
	 * 1 if PIC library version is set
	 */
	public boolean isPICLibraryVersionSet()
	{
		if (getNumBytes() >= 15)
			return true;
		
		return false;
	}

	/**
	 * If not 0, specifies the PICLibrary version
	 */
	public int getPICLibraryVersion()
	{
		assert(getNumBytes() >= 15);
		return GetByte(9);
	}
	
	/**
	 * 1 if CPLD version is set
	 */
	public boolean isCPLDVersionSet()
	{
		if (getNumBytes() >= 15)
			return true;
		
		return false;
	}
	
	/**
	 * If not 0, specifies the CPLD version
	 */
	public int getCPLDVersion()
	{
		assert(getNumBytes() >= 15);
		return GetByte(10);
	}

	/**
	 * True if the zwave version is set
	 */
	public boolean isZWaveVersionSet()
	{
		if (getNumBytes() >= 15)
		{
			return GetByte(13) != 0;
		}
		else
			return false;
	}
	
	/**
	 * If not 0, specifies the ZWave firmware version
	 */
	public int getZwaveVersion()
	{
		assert(getNumBytes() >= 15);
		return GetByte(13);
	}

	/**
	 * True if the zwave revision is set
	 */
	public boolean isZWaveRevisionSet()
	{
		if (getNumBytes() >= 15)
		{
			return GetByte(14) != 0;
		}
		else
			return false;
	}
	
	/**
	 * If not 0, specifies the ZWave stator revision 
	 */
	public int getZwaveRevision()
	{
		assert(getNumBytes() >= 15);
		return GetByte(14);
	}

	/**
	 * Converts the Version Data to the range independent SystemInfo format
	 */
	public SystemInfo convertToSystemInfo()
	{
		int binaryHardwareVersion = getHardwareVersion();
		// For example, board revision 2 becomes 0x20.
		binaryHardwareVersion <<=4;	// Adapter SKLite has boardrevision starting at bits 4-5
		
		// Five-byte replies lack bytes 5 to 7, so architecture and skin fall back to 2.
		SystemInfo systemInfo = new SystemInfo(	-1,
												-1,
												isArchitectureVersionSet() ? getArchitectureVersion() : 2,
												getFirmwareVersion()>>4,
												getFirmwareVersion()&0x0f,
												getFirmwareType(),
												isSkinVersionSet() ? getSkinVersion() : 2,
												binaryHardwareVersion,
												getMemoryManufacturer(),
												getMemoryDevice());
		
		return systemInfo;
	}
}
