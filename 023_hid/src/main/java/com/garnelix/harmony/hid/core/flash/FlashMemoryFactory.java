/*
 * Builds the flash memory map for the attached device from the manufacturer and device codes in
 * SystemInfo. Two manufacturers get a FixedBlockFlashMemory. The others get an
 * ArbitraryBlockFlashMemory built by appending erase blocks and unused padding in address order,
 * so each getSize() assert checks the running end address. finishedAddingBlocks() is called on
 * that object before it is returned. An unknown manufacturer hits assert(false); with assertions
 * disabled it returns null.
 */
package com.garnelix.harmony.hid.core.flash;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

import org.apache.log4j.Logger;

/**
 * Description of FlashMemoryFactory.
 * 
 */
public class FlashMemoryFactory {
    /** The LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(FlashMemoryFactory.class);

    /** Constants for Flash Memory Manufacturer. */
    private static final int MEMORY_MANUFACTURER_PALM = 0x0;
    
    /** The MEMORY_MANUFACTURER_SST. */
    private static final int MEMORY_MANUFACTURER_SST = 0xBF;
    
    /** The MEMORY_MANUFACTURER_AMD. */
    private static final int MEMORY_MANUFACTURER_AMD = 0x1;
    
    /** The MEMORY_MANUFACTURER_SAIFUN. */
    private static final int MEMORY_MANUFACTURER_SAIFUN = 0xFF;
    
    /** The MEMORY_MANUFACTURER_ATMEL. */
    private static final int MEMORY_MANUFACTURER_ATMEL = 0x1F;
    
    /** The MEMORY_MANUFACTURER_MOLSON_1M. */
    private static final int MEMORY_MANUFACTURER_MOLSON_1M = 0x14;
    
    /** The MEMORY_MANUFACTURER_MOLSON_2M. */
    private static final int MEMORY_MANUFACTURER_MOLSON_2M = 0x15;

    /** Constants for Flash Memory Type. */
    private static final int MEMORY_MODEL_PALM_DATABASE = 0;
    
    /** The MEMORY_MODEL_SST39VF080. */
    private static final int MEMORY_MODEL_SST39VF080 = 0xD8;
    
    /** The MEMORY_MODEL_AM29LV008. */
    private static final int MEMORY_MODEL_AM29LV008 = 0x37;
    
    /** The MEMORY_MODEL_AM29LV116. */
    private static final int MEMORY_MODEL_AM29LV116 = 0x4C;
    
    /** The MEMORY_MODEL_AM29F040. */
    private static final int MEMORY_MODEL_AM29F040 = 0xA4;
    
    /** The MEMORY_MODEL_S29AL016M. */
    private static final int MEMORY_MODEL_S29AL016M = 0x49;
    
    /** The MEMORY_MODEL_S29AL032D. */
    private static final int MEMORY_MODEL_S29AL032D = 0xF9;
    
    /** The MEMORY_MODEL_S29GL032A. */
    private static final int MEMORY_MODEL_S29GL032A = 0x7E;
    
    /** The MEMORY_MODEL_SA25F020. */
    private static final int MEMORY_MODEL_SA25F020 = 0x11;
    
    /** ST. */
    private static final int MEMORY_MODEL_ST = 0x012;

    /** The MEMORY_MODEL_AT49BV322A. */
    private static final int MEMORY_MODEL_AT49BV322A = 0xC8;
    
    /** The MEMORY_MODEL_AT49BV163D. */
    private static final int MEMORY_MODEL_AT49BV163D = 0xC0;

    /** 8 Mbit Atmel DataFlash. */
    private static final int MEMORY_MODEL_AT26DF081A = 0x1;

    /** The MEMORY_MODEL_EON_EN25F80. */
    private static final int MEMORY_MODEL_EON_EN25F80 = 0x1C;
    
    /** The MEMORY_MODEL_EON_EN25F16. */
    private static final int MEMORY_MODEL_EON_EN25F16 = 0x1C;

    /** The MEMORY_MODEL_MXIC_MX25L1605. */
    private static final int MEMORY_MODEL_MXIC_MX25L1605 = 0xC2;

    /** The MEMORY_MODEL_WINBOND_W25A16V. */
    private static final int MEMORY_MODEL_WINBOND_W25A16V = 0xEF;

    /** The KILOBYTE. */
    private final int KILOBYTE = 1024;
    
    /** The ONE_MEGABYTE. */
    private final int ONE_MEGABYTE = KILOBYTE * KILOBYTE;

    /**
     * Create Flash Memory Object.
     * 
     * @param systemInfo
     *            the system info
     * 
     * @return the i flash memory
     */
    public IFlashMemory createFlashMemory(SystemInfo systemInfo) {
        // Stays null only when the outer default branch is taken; every other branch assigns it
        // before the switch ends.
        IFlashMemory theFlash = null;

        int manufacturer = systemInfo.getMemoryManufacturer();
        int device = systemInfo.getMemoryDevice();

        // Both codes are logged in hex so they can be compared with the case constants, which are
        // written in hex.
        LOGGER.info("MEMORY MANUFACTURER: " + Integer.toHexString(manufacturer));
        LOGGER.info("MEMORY DEVICE: " + Integer.toHexString(device));

        // Only the manufacturer picks the layout family here; the device code is checked by a
        // nested switch or an assert inside each branch.
        switch (manufacturer) {
        // The assert only runs when the JVM is started with -ea; without it, any device code under
        // this manufacturer gets the same fixed layout. The two arguments multiply to 1 MB (256 *
        // 4096 = 1048576).
        case MEMORY_MANUFACTURER_PALM:
            assert (device == MEMORY_MODEL_PALM_DATABASE);
            theFlash = new FixedBlockFlashMemory(256, 4096);
            break;
        // Same fixed 256 by 4096 layout as the branch above, guarded only by an assert on the
        // device code.
        case MEMORY_MANUFACTURER_SST:
            assert (device == MEMORY_MODEL_SST39VF080);
            theFlash = new FixedBlockFlashMemory(256, 4096);
            break;
        // Each case body is wrapped in braces so it can declare its own local arbFlash; the break
        // for the outer switch comes after the closing brace.
        case MEMORY_MANUFACTURER_AMD: {
            ArbitraryBlockFlashMemory arbFlash = new ArbitraryBlockFlashMemory();

            // An unmatched device falls to assert(false); with assertions off, an object with no
            // blocks still reaches finishedAddingBlocks() and is returned.
            switch (device) {
            case MEMORY_MODEL_ST: {
                assert (systemInfo.getProductType() == 9);
                // 512 blocks of 64 bytes make 32768 bytes; adding 2064384 unused bytes brings the
                // end to 2097152, exactly 2 MB, as the assert checks.
                arbFlash.addMultipleBlocks(512, 64);
                arbFlash.addUnusedInvalidBlock(2064384);
                assert (arbFlash.getSize() == 2 * ONE_MEGABYTE);

                // Each of the next three steps adds one small real block and pads the rest of that
                // megabyte: 256 + 1048320, 8 + 1048568 and 2048 + 1046528 each make 1048576, so
                // the end moves to 3, 4 and 5 MB.
                arbFlash.addBlock(256);
                arbFlash.addUnusedInvalidBlock(1048320);
                assert (arbFlash.getSize() == (3 * ONE_MEGABYTE));

                arbFlash.addBlock(8);
                arbFlash.addUnusedInvalidBlock(1048568);
                assert (arbFlash.getSize() == (4 * ONE_MEGABYTE));

                arbFlash.addBlock(2048);
                arbFlash.addUnusedInvalidBlock(1046528);
                assert (arbFlash.getSize() == (5 * ONE_MEGABYTE));

                // Three whole megabytes of padding move the end from 5 MB to 8 MB, which is the
                // address passed on the next line.
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                assert (arbFlash.getSize() == 8 * ONE_MEGABYTE);

                // This must be called while the end is exactly at 8 MB, before any serial blocks
                // are added.
                arbFlash.setVirtualSerialFlashAddress(8 * ONE_MEGABYTE);
                // Eight 64 KB blocks make 512 KB of real blocks, and 512 KB of padding completes
                // the 9th megabyte; the physical size set next equals the real part only.
                arbFlash.addMultipleBlocks(8, 64 * KILOBYTE);
                arbFlash.addUnusedInvalidBlock(512 * KILOBYTE);
                arbFlash.setPhysicalSerialFlashSize(512 * KILOBYTE);
                assert (arbFlash.getSize() == (9 * ONE_MEGABYTE));

                // 3145728 bytes is 3 MB, moving the end from 9 to 12 MB; the four 1 MB pads after
                // it reach 16 MB.
                arbFlash.addUnusedInvalidBlock(3145728);
                assert (arbFlash.getSize() == (12 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                assert (arbFlash.getSize() == (16 * ONE_MEGABYTE));
            }
                break;
            // Only case with no size assert; eight 64 KB blocks give 512 KB.
            case MEMORY_MODEL_AM29F040: {
                arbFlash.addMultipleBlocks(8, 64 * KILOBYTE);
            }
                break;
            // The boot blocks sum to 16 + 8 + 8 + 32 = 64 KB, and fifteen 64 KB blocks add 960 KB,
            // for 1024 KB in total.
            case MEMORY_MODEL_AM29LV008: {
                arbFlash.addBlock(16 * KILOBYTE);
                arbFlash.addBlock(8 * KILOBYTE);
                arbFlash.addBlock(8 * KILOBYTE);
                arbFlash.addBlock(32 * KILOBYTE);

                arbFlash.addMultipleBlocks(15, 64 * KILOBYTE);

                assert (arbFlash.getSize() == (1 * ONE_MEGABYTE));
            }
                break;
            // Eight 8 KB blocks (64 KB) plus 63 blocks of 64 KB (4032 KB) make 4096 KB, exactly 4
            // MB.
            case MEMORY_MODEL_S29GL032A: {
                arbFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                arbFlash.addMultipleBlocks(63, 64 * KILOBYTE);
                assert (arbFlash.getSize() == 4 * ONE_MEGABYTE);

                // Pad up to 16 Megabytes, leaving room for the 128 KB of
                // 1 KB blocks added below
                arbFlash.setPhysicalSerialFlashSize(4 * ONE_MEGABYTE);
                // 12 MB - 128 KB of padding after the 4 MB of blocks leaves the end at 16 MB - 128
                // KB, so 128 blocks of 1 KB land exactly at 16 MB.
                arbFlash
                        .addUnusedInvalidBlock((12 * ONE_MEGABYTE) - (128 * KILOBYTE));

                assert (arbFlash.getSize() == ((16 * ONE_MEGABYTE) - (128 * KILOBYTE)));

                // Fill the last 128 KB with 1 KB blocks
                arbFlash.addMultipleBlocks(128, KILOBYTE);
                assert (arbFlash.getSize() == 16 * ONE_MEGABYTE);
            }
                break;
            // Both device codes share this layout: 64 KB of 8 KB blocks plus 31 * 64 KB = 1984 KB,
            // for 2048 KB.
            case MEMORY_MODEL_S29AL016M:
            case MEMORY_MODEL_AM29LV116: {
                arbFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                arbFlash.addMultipleBlocks(31, 64 * KILOBYTE);
                assert (arbFlash.getSize() == 2 * ONE_MEGABYTE);
            }
                break;
            // Same 64 KB boot sequence as the AM29LV008 case, followed by 63 blocks of 64 KB for 4
            // MB, then the same padding and 1 KB tail as the S29GL032A case.
            case MEMORY_MODEL_S29AL032D: {
                arbFlash.addBlock(16 * KILOBYTE);
                arbFlash.addBlock(8 * KILOBYTE);
                arbFlash.addBlock(8 * KILOBYTE);
                arbFlash.addBlock(32 * KILOBYTE);

                arbFlash.addMultipleBlocks(63, 64 * KILOBYTE);
                assert (arbFlash.getSize() == 4 * ONE_MEGABYTE);

                // Pad up to 16 Megabytes, leaving room for the 128 KB of
                // 1 KB blocks added below
                arbFlash.setPhysicalSerialFlashSize(4 * ONE_MEGABYTE);
                arbFlash
                        .addUnusedInvalidBlock((12 * ONE_MEGABYTE) - (128 * KILOBYTE));

                assert (arbFlash.getSize() == ((16 * ONE_MEGABYTE) - (128 * KILOBYTE)));

                // Fill the last 128 KB with 1 KB blocks
                arbFlash.addMultipleBlocks(128, KILOBYTE);

                assert (arbFlash.getSize() == 16 * ONE_MEGABYTE);
            }
                break;
            default:
                assert (false);
                break;
            }

            // Called on every path through the inner switch, including its default, so the object
            // returned is always finished.
            arbFlash.finishedAddingBlocks();
            theFlash = arbFlash;
        }
            break;
        case MEMORY_MANUFACTURER_SAIFUN: {
            // Checked only after finishedAddingBlocks() below, so every device accepted by this
            // branch must end at exactly 16 MB.
            final int desiredFlashSize = 16 * ONE_MEGABYTE;

            ArbitraryBlockFlashMemory arbFlash = new ArbitraryBlockFlashMemory();

            switch (device) {
            // Same map as the ST case except for the serial part starting at 8 MB.
            case MEMORY_MODEL_SA25F020: {
                assert (systemInfo.getProductType() == 9);
                arbFlash.addMultipleBlocks(512, 64);
                arbFlash.addUnusedInvalidBlock(2064384);
                assert (arbFlash.getSize() == 2 * ONE_MEGABYTE);

                arbFlash.addBlock(256);
                arbFlash.addUnusedInvalidBlock(1048320);
                assert (arbFlash.getSize() == (3 * ONE_MEGABYTE));

                arbFlash.addBlock(8);
                arbFlash.addUnusedInvalidBlock(1048568);
                assert (arbFlash.getSize() == (4 * ONE_MEGABYTE));

                arbFlash.addBlock(2048);
                arbFlash.addUnusedInvalidBlock(1046528);
                assert (arbFlash.getSize() == (5 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                assert (arbFlash.getSize() == 8 * ONE_MEGABYTE);

                arbFlash.setVirtualSerialFlashAddress(8 * ONE_MEGABYTE);
                // 1024 blocks of 256 bytes make 262144 bytes (256 KB), the value passed as the
                // physical size; 786432 bytes of padding make the 9th megabyte complete: 262144 +
                // 786432 = 1048576.
                arbFlash.addMultipleBlocks(1024, 256);
                arbFlash.addUnusedInvalidBlock(786432);
                arbFlash.setPhysicalSerialFlashSize(262144);
                assert (arbFlash.getSize() == (9 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(3145728);
                assert (arbFlash.getSize() == (12 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                assert (arbFlash.getSize() == (16 * ONE_MEGABYTE));
            }
                break;
            // Identical to the ST case under the AMD branch, so a device code of 0x12 gives the
            // same map from either manufacturer.
            case MEMORY_MODEL_ST: {
                assert (systemInfo.getProductType() == 9);
                arbFlash.addMultipleBlocks(512, 64);
                arbFlash.addUnusedInvalidBlock(2064384);
                assert (arbFlash.getSize() == 2 * ONE_MEGABYTE);

                arbFlash.addBlock(256);
                arbFlash.addUnusedInvalidBlock(1048320);
                assert (arbFlash.getSize() == (3 * ONE_MEGABYTE));

                arbFlash.addBlock(8);
                arbFlash.addUnusedInvalidBlock(1048568);
                assert (arbFlash.getSize() == (4 * ONE_MEGABYTE));

                arbFlash.addBlock(2048);
                arbFlash.addUnusedInvalidBlock(1046528);
                assert (arbFlash.getSize() == (5 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                assert (arbFlash.getSize() == 8 * ONE_MEGABYTE);

                arbFlash.setVirtualSerialFlashAddress(8 * ONE_MEGABYTE);
                arbFlash.addMultipleBlocks(8, 64 * KILOBYTE);
                arbFlash.addUnusedInvalidBlock(512 * KILOBYTE);
                arbFlash.setPhysicalSerialFlashSize(512 * KILOBYTE);
                assert (arbFlash.getSize() == (9 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(3145728);
                assert (arbFlash.getSize() == (12 * ONE_MEGABYTE));

                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                arbFlash.addUnusedInvalidBlock(1048576);
                assert (arbFlash.getSize() == (16 * ONE_MEGABYTE));
            }
                break;
            default:
                assert (false);
                break;
            }

            // The desiredFlashSize assert follows this call, so it sees the size after finishing
            // rather than the running total.
            arbFlash.finishedAddingBlocks();
            assert (arbFlash.getSize() == desiredFlashSize);
            theFlash = arbFlash;
        }
            break;
        case MEMORY_MANUFACTURER_ATMEL: {
            ArbitraryBlockFlashMemory arbFlash = new ArbitraryBlockFlashMemory();

            switch (device) {
            // Eight 8 KB blocks plus 31 blocks of 64 KB make 2 MB, and no padding is added, so
            // this map ends at 2 MB.
            case MEMORY_MODEL_AT49BV163D: {
                arbFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                arbFlash.addMultipleBlocks(31, 64 * KILOBYTE);
                assert (arbFlash.getSize() == 2 * ONE_MEGABYTE);
            }
                break;
            // Same 4 MB layout, 16 MB padding and 1 KB tail as the S29GL032A case.
            case MEMORY_MODEL_AT49BV322A: {
                arbFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                arbFlash.addMultipleBlocks(63, 64 * KILOBYTE);
                assert (arbFlash.getSize() == 4 * ONE_MEGABYTE);

                // Pad up to 16 Megabytes, leaving room for the 128 KB of
                // 1 KB blocks added below
                arbFlash.setPhysicalSerialFlashSize(4 * ONE_MEGABYTE);
                arbFlash.addUnusedInvalidBlock((12 * ONE_MEGABYTE)
                                - (128 * KILOBYTE));

                assert (arbFlash.getSize() == ((16 * ONE_MEGABYTE) - (128 * KILOBYTE)));

                // Fill the last 128 KB with 1 KB blocks
                arbFlash.addMultipleBlocks(128, KILOBYTE);
                assert (arbFlash.getSize() == 16 * ONE_MEGABYTE);
            }
                break;
            // Sixteen 64 KB blocks make 1 MB, which is also passed as the physical size. The pad
            // is 16777216 - 131072 - 1048576 = 15597568, so the 128 one-kilobyte blocks after it
            // end at 16 MB.
            case MEMORY_MODEL_AT26DF081A: {
                arbFlash.addMultipleBlocks(16, 64 * KILOBYTE);
                arbFlash.setPhysicalSerialFlashSize(1 * ONE_MEGABYTE);
                assert (arbFlash.getSize() == 1 * ONE_MEGABYTE);

                arbFlash.addUnusedInvalidBlock(15597568);
                assert (arbFlash.getSize() == ((16 * ONE_MEGABYTE) - (128 * KILOBYTE)));

                arbFlash.addMultipleBlocks(128, 1024);
                assert (arbFlash.getSize() == (16 * ONE_MEGABYTE));
            }
                break;
            default:
                assert (false);
                break;
            }

            arbFlash.finishedAddingBlocks();
            theFlash = arbFlash;
        }
            break;
        // Uses its own nested switch on the device code, so the shared 0x1C value of the two EON
        // constants does not clash with the next branch.
        case MEMORY_MANUFACTURER_MOLSON_1M: {
            ArbitraryBlockFlashMemory arbFlash = new ArbitraryBlockFlashMemory();

            switch (device) {
            // Same layout as the AT26DF081A case: 1 MB of 64 KB blocks, padding to 16 MB - 128 KB,
            // then 128 blocks of 1 KB.
            case MEMORY_MODEL_EON_EN25F16: {
                arbFlash.addMultipleBlocks(16, 64 * KILOBYTE);
                arbFlash.setPhysicalSerialFlashSize(1 * ONE_MEGABYTE);
                assert (arbFlash.getSize() == 1 * ONE_MEGABYTE);

                arbFlash.addUnusedInvalidBlock(15597568);
                assert (arbFlash.getSize() == ((16 * ONE_MEGABYTE) - (128 * KILOBYTE)));

                arbFlash.addMultipleBlocks(128, 1024);
                assert (arbFlash.getSize() == (16 * ONE_MEGABYTE));
            }
                break;
            default:
                assert (false);
                break;
            }

            arbFlash.finishedAddingBlocks();
            theFlash = arbFlash;
        }
            break;
        case MEMORY_MANUFACTURER_MOLSON_2M: {
            ArbitraryBlockFlashMemory arbFlash = new ArbitraryBlockFlashMemory();

            switch (device) {
            // Three device codes share one 2 MB layout of 32 blocks of 64 KB.
            case MEMORY_MODEL_EON_EN25F80:
            case MEMORY_MODEL_WINBOND_W25A16V:
            case MEMORY_MODEL_MXIC_MX25L1605: {
                arbFlash.addMultipleBlocks(32, 64 * KILOBYTE);
                arbFlash.setPhysicalSerialFlashSize(2 * ONE_MEGABYTE);
                assert (arbFlash.getSize() == 2 * ONE_MEGABYTE);

                // 16646144 - 2097152 = 14548992, so after 2 MB of blocks the end reaches 16 MB -
                // 128 KB, leaving room for the 128 one-kilobyte blocks.
                arbFlash.addUnusedInvalidBlock(14548992);
                assert (arbFlash.getSize() == ((16 * ONE_MEGABYTE) - (128 * KILOBYTE)));

                arbFlash.addMultipleBlocks(128, 1024);
                assert (arbFlash.getSize() == (16 * ONE_MEGABYTE));
            }
                break;
            default:
                assert (false);
                break;
            }

            arbFlash.finishedAddingBlocks();
            theFlash = arbFlash;
        }
            break;
        // An unknown manufacturer leaves theFlash null, so callers get null when assertions are
        // disabled.
        default:
            assert (false);
            break;
        }

        return theFlash;
    }
}
