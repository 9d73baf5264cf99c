/*
 * Chooses a flash memory model from the manufacturer and device codes reported by SystemInfo. The
 * outer switch picks the manufacturer. Codes 0x00 and 0xBF get a fixed-block model. Codes 0x01 and
 * 0xFF build an ArbitraryBlockFlashMemory whose block list depends on the device code, then seal
 * it with finishedAddingBlocks. The asserts after each stage check cumulative sizes, so when
 * assertions are enabled a change to one block length shows up at the next checkpoint.
 */
package com.garnelix.harmony.hid.core.flash;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

import org.apache.log4j.Logger;

public class FlashMemoryFactory
{
	private static final Logger LOGGER = Logger.getLogger( FlashMemoryFactory.class );

	private static final int MEMORY_MANUFACTURER_PALM = 0x00;
	private static final int MEMORY_MANUFACTURER_AMD = 0x01;
	private static final int MEMORY_MANUFACTURER_SST = 0xBF;
	private static final int MEMORY_MANUFACTURER_SAIFUN = 0xFF;
	private static final int MEMORY_MODEL_PALM_DATABASE = 0x00;
	private static final int MEMORY_MODEL_SST39VF080 = 0xD8;
	private static final int MEMORY_MODEL_AM29LV008 = 0x37;
	private static final int MEMORY_MODEL_AM29LV116 = 0x4C;
	private static final int MEMORY_MODEL_AM29F040 = 0xA4;
	private static final int MEMORY_MODEL_S29AL016M = 0x49;
	private static final int MEMORY_MODEL_SA25F020 = 0x11;
	private static final int MEMORY_MODEL_ST = 0x12;
	private final int ONE_MEGABYTE = 1048576;

	public IFlashMemory createFlashMemory( SystemInfo i_SystemInfo )
	{
		// The codes are logged in hex, the same base as the constants they are matched against.
		LOGGER.info( "MEMORY MANUFACTURER: " + Integer.toHexString( i_SystemInfo.getMemoryManufacturer() ));
		LOGGER.info( "MEMORY DEVICE: " + Integer.toHexString( i_SystemInfo.getMemoryDevice() ));
		IFlashMemory FlashMemory = null;

		int Manufacturer = i_SystemInfo.getMemoryManufacturer();
		int Device = i_SystemInfo.getMemoryDevice();
		switch( Manufacturer )
		{
		case MEMORY_MANUFACTURER_PALM:
			assert Device == MEMORY_MODEL_PALM_DATABASE;
			// 256 blocks of 0x1000 bytes give a uniform space of 1048576 bytes; the 0xBF case
			// builds the same shape.
			FlashMemory = new FixedBlockFlashMemory( 256, 0x1000 );
			break;

		case MEMORY_MANUFACTURER_AMD:
		{
			// For an unlisted device the default case only asserts, so with assertions off an
			// empty memory of size 0 is sealed and returned.
			ArbitraryBlockFlashMemory ArbitraryFlashMemory = new ArbitraryBlockFlashMemory();
			switch( Device )
			{
			case MEMORY_MODEL_ST:
				// 16MB address space; only some ranges are backed by valid blocks
				assert i_SystemInfo.getProductType() == 9;
				// The 16 MB space is laid out as 512 × 64 = 32768 valid bytes at 0, then 2064384
				// bytes of invalid padding bring the total to 2097152. Each later valid window is
				// padded to the next megabyte boundary the same way: 256 bytes at 2 MB, 8 bytes at
				// 3 MB and 2048 bytes at 4 MB. For example, 3145728 − 2097152 − 256 = 1048320.
				ArbitraryFlashMemory.addMultipleBlocks( 512, 64 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 2064384 );
				assert ArbitraryFlashMemory.getSize() == 2097152;
				ArbitraryFlashMemory.addBlock( 256 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048320 );
				assert ArbitraryFlashMemory.getSize() == 3145728;
				ArbitraryFlashMemory.addBlock( 8 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048568 );
				assert ArbitraryFlashMemory.getSize() == 4194304;
				ArbitraryFlashMemory.addBlock( 2048 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1046528 );
				assert ArbitraryFlashMemory.getSize() == 5242880;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				assert ArbitraryFlashMemory.getSize() == 8388608;
				// Eight 64 KB blocks cover 0x800000 to 0x87FFFF (524288 bytes), and 524288 bytes
				// of padding reach 9437184; the remaining space up to 16777216 is invalid filler.
				ArbitraryFlashMemory.addMultipleBlocks( 8, 64 * 1024 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 524288 );
				assert ArbitraryFlashMemory.getSize() == 9437184;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 3145728 );
				assert ArbitraryFlashMemory.getSize() == 12582912;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				assert ArbitraryFlashMemory.getSize() == 16777216;
				break;
			case MEMORY_MODEL_AM29LV008:
				// 1024KB flash memory
				ArbitraryFlashMemory.addBlock( 16384 );
				ArbitraryFlashMemory.addBlock( 8192 );
				ArbitraryFlashMemory.addBlock( 8192 );
				ArbitraryFlashMemory.addBlock( 32768 );
				ArbitraryFlashMemory.addMultipleBlocks( 15, 64 * 1024 ); // 15 0x10000 byte blocks
				break;
			case MEMORY_MODEL_S29AL016M:
			case MEMORY_MODEL_AM29LV116:
				// 2048KB flash memory
				ArbitraryFlashMemory.addBlock( 16384 );
				ArbitraryFlashMemory.addBlock( 8192 );
				ArbitraryFlashMemory.addBlock( 8192 );
				ArbitraryFlashMemory.addBlock( 32768 );
				ArbitraryFlashMemory.addMultipleBlocks( 31, 64 * 1024 ); // 31 0x10000 byte blocks
				break;
			case MEMORY_MODEL_AM29F040:
				// 512KB flash memory
				ArbitraryFlashMemory.addMultipleBlocks( 8, 64 * 1024 ); // 8 64k byte blocks
				break;
			default:
				assert false;
			}

			// Sealing here, after the device switch, makes any later add call on the returned
			// object do nothing.
			ArbitraryFlashMemory.finishedAddingBlocks();

			FlashMemory = ArbitraryFlashMemory;
			break;
		}
		
		case MEMORY_MANUFACTURER_SST:
			assert Device == MEMORY_MODEL_SST39VF080;
			FlashMemory = new FixedBlockFlashMemory( 256, 0x1000 );
			break;

		case MEMORY_MANUFACTURER_SAIFUN:
		{
			// Every device layout in this branch must total 16777216 bytes, which is checked after
			// sealing.
			int desiredFlashSize = 16777216;
			ArbitraryBlockFlashMemory ArbitraryFlashMemory = new ArbitraryBlockFlashMemory();
			switch( Device )
			{
			case MEMORY_MODEL_SA25F020:
				assert i_SystemInfo.getProductType() == 9;
				ArbitraryFlashMemory.addMultipleBlocks( 512, 64 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 2064384 );
				assert ArbitraryFlashMemory.getSize() == 2097152;
				ArbitraryFlashMemory.addBlock( 256 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048320 );
				assert ArbitraryFlashMemory.getSize() == 3145728;
				ArbitraryFlashMemory.addBlock( 8 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048568 );
				assert ArbitraryFlashMemory.getSize() == 4194304;
				ArbitraryFlashMemory.addBlock( 2048 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1046528 );
				assert ArbitraryFlashMemory.getSize() == 5242880;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				assert ArbitraryFlashMemory.getSize() == 8388608;
				// This layout differs from the MEMORY_MODEL_ST layout only in this window. It uses
				// 1024 blocks of 256 bytes (262144 bytes) at 0x800000, then 786432 bytes of
				// padding so the same 9437184 checkpoint holds.
				ArbitraryFlashMemory.addMultipleBlocks( 1024, 256 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 786432 );
				assert ArbitraryFlashMemory.getSize() == 9437184;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 3145728 );
				assert ArbitraryFlashMemory.getSize() == 12582912;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				assert ArbitraryFlashMemory.getSize() == 16777216;
				break;
			// Uses the same block sequence as the MEMORY_MODEL_ST case under manufacturer 0x01.
			case MEMORY_MODEL_ST:
				assert i_SystemInfo.getProductType() == 9;
				ArbitraryFlashMemory.addMultipleBlocks( 512, 64 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 2064384 );
				assert ArbitraryFlashMemory.getSize() == 2097152;
				ArbitraryFlashMemory.addBlock( 256 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048320 );
				assert ArbitraryFlashMemory.getSize() == 3145728;
				ArbitraryFlashMemory.addBlock( 8 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048568 );
				assert ArbitraryFlashMemory.getSize() == 4194304;
				ArbitraryFlashMemory.addBlock( 2048 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1046528 );
				assert ArbitraryFlashMemory.getSize() == 5242880;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				assert ArbitraryFlashMemory.getSize() == 8388608;
				ArbitraryFlashMemory.addMultipleBlocks( 8, 64 * 1024 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 524288 );
				assert ArbitraryFlashMemory.getSize() == 9437184;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 3145728 );
				assert ArbitraryFlashMemory.getSize() == 12582912;
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				ArbitraryFlashMemory.addUnusedInvalidBlock( 1048576 );
				assert ArbitraryFlashMemory.getSize() == 16777216;
				break;
			default:
				assert false;
			}

			ArbitraryFlashMemory.finishedAddingBlocks();
			assert ArbitraryFlashMemory.getSize() == desiredFlashSize;

			FlashMemory = ArbitraryFlashMemory;
			break;
		}
		default:
			assert false;
		}
		// Returns null when the manufacturer matches no case and assertions are disabled.
		return FlashMemory;
	}
}
