/*
 * Builds the flash layout for a device from the memory manufacturer and device codes that
 * SystemInfo reports. Two manufacturer codes get a uniform 1 MB fixed-block memory. The others get
 * an ArbitraryBlockFlashMemory, built by appending blocks in address order. Unused ranges are
 * filled with invalid blocks so that later regions start at set addresses, and the layout is
 * sealed with finishedAddingBlocks. Assertions after each step check the running size against the
 * expected boundary. Unknown codes trip only assertions, so with assertions disabled the result
 * can be null or an empty layout.
 */
package com.garnelix.harmony.hid.core.flash;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

import org.apache.log4j.Logger;

/**
 * Factory for mapping to proper flash memory definition.
 */
public class FlashMemoryFactory
{
	private static final Logger LOGGER = Logger.getLogger( FlashMemoryFactory.class );

	private final static int MEMORY_MANUFACTURER_PALM   = 0x00;
	private final static int MEMORY_MANUFACTURER_SST = 0xbf;
	private final static int MEMORY_MANUFACTURER_AMD = 0x01;
	private final static int MEMORY_MANUFACTURER_SAIFUN = 0xFF;
	private final static int MEMORY_MANUFACTURER_ATMEL  = 0x1F;

	// Palm device
	// The flash is fixed block size.
	private final static int MEMORY_MODEL_PALM_DATABASE = 0x00;

	// SST
	private final static int MEMORY_MODEL_SST39VF080 = 0xd8;

    // AMD
    // The AM29LV008 and similar
	private final static int MEMORY_MODEL_AM29LV008 = 0x37;
	private final static int MEMORY_MODEL_AM29LV116 = 0x4c;

    // AMD
    // The AM29F040 and similar
	private final static int MEMORY_MODEL_AM29F040 = 0xa4;

    // AMD
    // The S29AL016M and similar
    private final static int MEMORY_MODEL_S29AL016M    = 0x49;
    private final static int MEMORY_MODEL_S29AL032D    = 0xf9;
    private final static int MEMORY_MODEL_S29GL032A    = 0x7e;

    // SAIFUN
	private final static int MEMORY_MODEL_SA25F020 = 0x11;

	// ST
	private final static int MEMORY_MODEL_ST = 0x12;

    // ATMEL
    private final static int MEMORY_MODEL_AT49BV322A = 0xc8;
	private final static int MEMORY_MODEL_AT49BV163D = 0xc0;


    private final int KILOBYTE       = 1024;
	private final int ONE_MEGABYTE   = 1024*1024;

	/**
	 * Create a the flash memory based on the system device info.
	 *
	 * @param systemInfo System info data that includes flash manufacturer and device.
	 * @return IFlashMemory    The created flash memory.
	 */
	public IFlashMemory createFlashMemory( SystemInfo systemInfo )
	{
		// Get the flash
		IFlashMemory FlashMemory = null;

		// These two codes alone choose the layout.
		int Manufacturer = systemInfo.getMemoryManufacturer();
		int Device       = systemInfo.getMemoryDevice();

		// The codes are logged in hex so they can be compared with the constants above.
		LOGGER.info( "MEMORY MANUFACTURER: " + Integer.toHexString( Manufacturer   ) );
		LOGGER.info( "MEMORY DEVICE: " + Integer.toHexString( Device ) );

		switch( Manufacturer )
		{
			// 256 fixed blocks of 4 KB give 256 × 4096 = 0x100000, that is 1 MB, starting at
			// address 0.
			case( MEMORY_MANUFACTURER_PALM ):
            {
				assert( Device == MEMORY_MODEL_PALM_DATABASE );
				FlashMemory = new FixedBlockFlashMemory( 256, KILOBYTE*4 );
				break;
			}
			// Same uniform 1 MB layout as above, under a different manufacturer code.
			case( MEMORY_MANUFACTURER_SST ):
            {
				assert( Device == MEMORY_MODEL_SST39VF080 );
				FlashMemory = new FixedBlockFlashMemory( 256, KILOBYTE*4 );
				break;
			}

			case( MEMORY_MANUFACTURER_AMD ):
            {
             	// One builder per branch. Blocks must be added in ascending address order, because
             	// each block starts where the previous one ended.
             	ArbitraryBlockFlashMemory LocalFlashMemory = new ArbitraryBlockFlashMemory();

				switch( Device )
				{
					// Separate regions placed on whole-megabyte boundaries. Each region is a small
					// valid area followed by an invalid pad that rounds it up to the next
					// boundary. For example, 512 × 64 = 0x8000 plus 0x1F8000 gives 0x200000; then
					// 256 + 0xFFF00, 8 + 0xFFFF8 and 2048 + 0xFF800 each add exactly 0x100000,
					// reaching 0x500000.
					case( MEMORY_MODEL_ST ):
                    {
                        // Expected only for product type 0x09, and checked only when assertions
                        // are enabled.
                        assert( systemInfo.getProductType() == 0x09 );
                        LocalFlashMemory.addMultipleBlocks( 512, 64 ); // 512 x 64
                        LocalFlashMemory.addUnusedInvalidBlock( 0x1F8000 );
                        assert(LocalFlashMemory.getSize() == 0x200000);

                        LocalFlashMemory.addBlock( 256 );
                        LocalFlashMemory.addUnusedInvalidBlock( 0xFFF00 );
                        assert(LocalFlashMemory.getSize() == 0x300000);

                        LocalFlashMemory.addBlock(8) ;
                        LocalFlashMemory.addUnusedInvalidBlock( 0xFFFF8 );
                        assert(LocalFlashMemory.getSize() == 0x400000);

                        LocalFlashMemory.addBlock( 2*KILOBYTE );
                        LocalFlashMemory.addUnusedInvalidBlock( 0xFF800 );
                        assert(LocalFlashMemory.getSize() == 0x500000);

                        // Hole
                        LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                        // Three 1 MB invalid blocks fill the range from 0x500000 to 0x800000 with
                        // nothing usable.
                        LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                        LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                        assert(LocalFlashMemory.getSize() == 0x800000);
                        // The serial area starts exactly at the current end, 0x800000. This must
                        // be set after the hole is added and before the serial blocks.
                        LocalFlashMemory.setVirtualSerialFlashAddress(0x800000);

                        // Serial flash area
                        LocalFlashMemory.addMultipleBlocks( 8, ONE_MEGABYTE/16 ); // 8 x 64K
                        // Eight 64 KB blocks cover 0x80000 bytes. This equal invalid pad fills the
                        // rest of the 1 MB slot up to 0x900000, and only the usable half is
                        // reported as the physical serial size.
                        LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE/2 );
                        LocalFlashMemory.setPhysicalSerialFlashSize(ONE_MEGABYTE/2);
                        assert(LocalFlashMemory.getSize() == 0x900000);

                        // The rest of the space up to 16 MB is padding: 0x300000 brings the end to
                        // 0xC00000, then four 1 MB blocks reach 0x1000000.
                        LocalFlashMemory.addUnusedInvalidBlock( 0x300000 );
                        assert(LocalFlashMemory.getSize() == 0xC00000);

                        LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
                        LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
                        LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
                        LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );

                        assert(LocalFlashMemory.getSize() == 16*ONE_MEGABYTE);
						break;
					}

					case( MEMORY_MODEL_AM29LV008 ):
                    {
                        // Uneven leading blocks, 16 K + 8 K + 8 K + 32 K = 64 K, then 15 × 64 K,
                        // total exactly 1 MB.
                        LocalFlashMemory.addBlock( KILOBYTE*16 );     // 1 x 16K
                        LocalFlashMemory.addBlock( KILOBYTE*8  );     // 2 x 8K
                        LocalFlashMemory.addBlock( KILOBYTE*8  );
                        LocalFlashMemory.addBlock( KILOBYTE*32 );     // 1 x 32K
                        LocalFlashMemory.addMultipleBlocks(15, KILOBYTE*64); // 15 x 64K
                        assert(LocalFlashMemory.getSize() == ONE_MEGABYTE);
						break;
					}

					case( MEMORY_MODEL_AM29F040 ):
                    {
                        // 8 × 64 KB = 512 KB, with no size assertion and no serial settings, so
                        // getPhysicalSerialFlashSize reports the whole 512 KB and the virtual
                        // serial address stays 0.
                        LocalFlashMemory.addMultipleBlocks(8, KILOBYTE*64);
						break;
					}

                    // Both device codes share one layout: 8 × 8 KB = 64 KB plus 31 × 64 KB gives 2
                    // MB.
                    case( MEMORY_MODEL_S29AL016M ):
                    case( MEMORY_MODEL_AM29LV116 ):
                    {
                        LocalFlashMemory.addMultipleBlocks(8, KILOBYTE*8);
                        LocalFlashMemory.addMultipleBlocks(31, KILOBYTE*64);
                        assert(LocalFlashMemory.getSize() == 2*ONE_MEGABYTE);
                        break;
                    }

                    case( MEMORY_MODEL_S29AL032D ):
                    {
                        // The same 64 KB of leading blocks as above, plus 63 × 64 KB, gives 4 MB
                        // of real flash.
                        LocalFlashMemory.addBlock( KILOBYTE*16 );     // 1 x 16K
                        LocalFlashMemory.addBlock( KILOBYTE*8  );     // 2 x 8K
                        LocalFlashMemory.addBlock( KILOBYTE*8  );
                        LocalFlashMemory.addBlock( KILOBYTE*32 );     // 1 x 32K
                        LocalFlashMemory.addMultipleBlocks(63, KILOBYTE*64); // 63 x 64K
						assert(LocalFlashMemory.getSize() == 2*2*ONE_MEGABYTE);
						// Set to the real flash size, so the serial size stays 4 MB rather than
						// the 16 MB that getSize reports once the padding and the trailing blocks
						// are added.
						LocalFlashMemory.setPhysicalSerialFlashSize(ONE_MEGABYTE*4);
						// 0xFE0000 − 0x400000 = 0xBE0000 bytes of invalid padding, so the next
						// blocks start at 0xFE0000.
						LocalFlashMemory.addUnusedInvalidBlock(0xfe0000 - ONE_MEGABYTE*4); // This is the space between the end of real flash and
						assert(LocalFlashMemory.getSize() == 0xfe0000);                    // where the virtual flash starts.
						// 128 × 1 KB = 0x20000 valid bytes from 0xFE0000 to 0xFFFFFF, completing
						// 16 MB. This covers the range in which Protocol12 places its bootloader,
						// safemode, CPLD and storage addresses.
						LocalFlashMemory.addMultipleBlocks(128, KILOBYTE*1); // 128 x 1K (This is the virtual flash)        

                        assert(LocalFlashMemory.getSize() == 16*ONE_MEGABYTE);
                        break;
                    }

                    case( MEMORY_MODEL_S29GL032A ):
                    {
                        // Uniform small blocks: 8 × 8 KB plus 63 × 64 KB gives 4 MB. The padding
                        // and the 1 KB area above it match the previous case.
                        LocalFlashMemory.addMultipleBlocks(8, KILOBYTE*8);
                        LocalFlashMemory.addMultipleBlocks(63, KILOBYTE*64);
                        assert(LocalFlashMemory.getSize() == 4*ONE_MEGABYTE);
                        LocalFlashMemory.setPhysicalSerialFlashSize(ONE_MEGABYTE*4);
                        LocalFlashMemory.addUnusedInvalidBlock(0xfe0000 - ONE_MEGABYTE*4); // This is the space between the end of real flash and
                        assert(LocalFlashMemory.getSize() == 0xfe0000);                    // where the virtual flash starts.
                        LocalFlashMemory.addMultipleBlocks(128, KILOBYTE*1); // 128 x 1K (This is the virtual flash)

                        assert(LocalFlashMemory.getSize() == 16*ONE_MEGABYTE);
                        break;
                    }

					default:
					{
						assert( false );
						break;
					}
				}
				// Sealing happens after the inner switch, so the unhandled-device path also
				// returns a sealed layout, with no blocks and size 0 when assertions are disabled.
				LocalFlashMemory.finishedAddingBlocks();
				FlashMemory = LocalFlashMemory;
				break;
			}

            case( MEMORY_MANUFACTURER_ATMEL):
            {
                // Same construction as the branch above, under a different manufacturer code.
                ArbitraryBlockFlashMemory LocalFlashMemory = new ArbitraryBlockFlashMemory();

               	switch( Device )
				{
					case( MEMORY_MODEL_AT49BV322A ):
                    {
						// Same 4 MB of real flash, padding to 0xFE0000 and 1 KB tail as the 4 MB
						// layout in the previous branch.
						LocalFlashMemory.addMultipleBlocks(8, KILOBYTE*8);
                        LocalFlashMemory.addMultipleBlocks(63, KILOBYTE*64);
                        assert(LocalFlashMemory.getSize() == 4*ONE_MEGABYTE);
						LocalFlashMemory.setPhysicalSerialFlashSize(ONE_MEGABYTE*4);
						LocalFlashMemory.addUnusedInvalidBlock(0xfe0000 - ONE_MEGABYTE*4); // This is the space between the end of real flash and
                        assert(LocalFlashMemory.getSize() == 0xfe0000);                    // where the virtual flash starts.
						LocalFlashMemory.addMultipleBlocks(128, KILOBYTE*1); // 128 x 1K (This is the virtual flash)        
                        assert(LocalFlashMemory.getSize() == 16*ONE_MEGABYTE);
                        break;
                    }
             
                    case( MEMORY_MODEL_AT49BV163D ):
                    {
						// Only 2 MB (8 × 8 KB + 31 × 64 KB) with no padding, so the serial size
						// falls back to that 2 MB.
						LocalFlashMemory.addMultipleBlocks(8, KILOBYTE*8);
                        LocalFlashMemory.addMultipleBlocks(31, KILOBYTE*64);
                        assert(LocalFlashMemory.getSize() == 2*ONE_MEGABYTE);
                        break;
                    }
                 
                    default:
					{
						assert( false );
						break;
					}
				}
				LocalFlashMemory.finishedAddingBlocks();
                FlashMemory = LocalFlashMemory;
                break;
            }

			case( MEMORY_MANUFACTURER_SAIFUN):
            {
				// Every device in this branch must end at 16 MB. This is checked inside each case
				// and again after sealing.
				final int finalSizeIShouldHave = 16*ONE_MEGABYTE;
             	ArbitraryBlockFlashMemory LocalFlashMemory = new ArbitraryBlockFlashMemory();

				switch( Device )
				{
					// Same layout as the same device code in the earlier branch; the size
					// arithmetic there applies here too.
					case( MEMORY_MODEL_ST ):
                    {
                            assert( systemInfo.getProductType() == 0x09 );
                            LocalFlashMemory.addMultipleBlocks( 512, 64 ); // 512 x 64
                            LocalFlashMemory.addUnusedInvalidBlock( 0x1F8000 );
                            assert(LocalFlashMemory.getSize() == 0x200000);
                            
                            LocalFlashMemory.addBlock( 256 );
                            LocalFlashMemory.addUnusedInvalidBlock( 0xFFF00 );
                            assert(LocalFlashMemory.getSize() == 0x300000);
                            
                            LocalFlashMemory.addBlock(8) ;
                            LocalFlashMemory.addUnusedInvalidBlock( 0xFFFF8 );
                            assert(LocalFlashMemory.getSize() == 0x400000);

                            LocalFlashMemory.addBlock( 2*KILOBYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( 0xFF800 );
                            assert(LocalFlashMemory.getSize() == 0x500000);
                            
                            // Hole
                            LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                            assert(LocalFlashMemory.getSize() == 0x800000);
                            LocalFlashMemory.setVirtualSerialFlashAddress(0x800000);                            
                            
                            // Serial flash area
                            LocalFlashMemory.addMultipleBlocks( 8, ONE_MEGABYTE/16 ); // 8 x 64K
                            LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE/2 );
                            LocalFlashMemory.setPhysicalSerialFlashSize(ONE_MEGABYTE/2);
                            assert(LocalFlashMemory.getSize() == 0x900000);

                            LocalFlashMemory.addUnusedInvalidBlock( 0x300000 );
                            assert(LocalFlashMemory.getSize() == 0xC00000);

                            LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );

                            assert(LocalFlashMemory.getSize() == finalSizeIShouldHave);

						break;
					}

					case( MEMORY_MODEL_SA25F020 ):
                    {
                            // Same regions and hole as the layout above; only the serial area
                            // differs.
                            assert( systemInfo.getProductType() == 0x09 );
                            LocalFlashMemory.addMultipleBlocks( 512, 64 ); // 512 x 64
                            LocalFlashMemory.addUnusedInvalidBlock( 0x1F8000 );
                            assert(LocalFlashMemory.getSize() == 0x200000);

                            LocalFlashMemory.addBlock( 256 );
                            LocalFlashMemory.addUnusedInvalidBlock( 0xFFF00 );
                            assert(LocalFlashMemory.getSize() == 0x300000);

                            LocalFlashMemory.addBlock(8) ;
                            LocalFlashMemory.addUnusedInvalidBlock( 0xFFFF8 );
                            assert(LocalFlashMemory.getSize() == 0x400000);

                            LocalFlashMemory.addBlock( 2*KILOBYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( 0xFF800 );
                            assert(LocalFlashMemory.getSize() == 0x500000);

                            // Hole
                            LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                            LocalFlashMemory.addUnusedInvalidBlock( 1*ONE_MEGABYTE );
                            assert(LocalFlashMemory.getSize() == 0x800000);
                            LocalFlashMemory.setVirtualSerialFlashAddress(0x800000);

                            // Serial flash area
                            LocalFlashMemory.addMultipleBlocks( 1024, 256 ); // 1024 x 256
                            // 1024 × 256 = 256 KB of valid blocks, padded by 768 KB to fill the 1
                            // MB slot ending at 0x900000. Only those 256 KB are reported as the
                            // physical serial size.
                            LocalFlashMemory.addUnusedInvalidBlock( 768*KILOBYTE );
                            LocalFlashMemory.setPhysicalSerialFlashSize(256*KILOBYTE);
							assert(LocalFlashMemory.getSize() == 0x900000);

							LocalFlashMemory.addUnusedInvalidBlock( 0x300000 );
							assert(LocalFlashMemory.getSize() == 0xC00000);

							LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
							LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
							LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );
							LocalFlashMemory.addUnusedInvalidBlock( ONE_MEGABYTE );

							assert(LocalFlashMemory.getSize() == finalSizeIShouldHave);

						break;
					}

					default:
					{
						assert( false );
						break;
					}
				}
				LocalFlashMemory.finishedAddingBlocks();
				// This check after sealing also fails for an unhandled device, whose empty layout
				// has size 0.
				assert(LocalFlashMemory.getSize() == finalSizeIShouldHave);
				FlashMemory = LocalFlashMemory;
				break;
			}

			// An unknown manufacturer leaves FlashMemory null, and that null is what callers get
			// when assertions are disabled.
			default:
            {
				assert( false );
				break;
            }
		}
		return FlashMemory;
	}
}
