/*
 * Maps a numeric architecture id to memory-layout constants and timing values, and reads
 * configuration metadata from device memory over HID. Nearly every method switches on the id given
 * to the constructor. The readers add an id-specific offset to the configuration base address,
 * follow a pointer stored there, check marker values and bounds, and return an AddressRange or
 * Calendar. Ids 2, 3, 7 and 8 read through IFlashService and id 9 through
 * IExternalMemoryReaderService, both obtained with getService. Each public reader creates its own
 * ProgressContext and raises a child context's limit between reads. startConfiguration sends a
 * command only for id 9.
 */
package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.ConfigRestartCommand;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.core.architecture.IExternalMemoryReaderService;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ArchitectureHidService extends AbstractHidService implements IArchitectureService
{
    private static final Logger LOGGER = Logger.getLogger(ArchitectureHidService.class);

    /**
     * Assigned only in the constructor and read by every switch below, so it fixes the memory
     * layout the whole instance uses.
     */
    private int m_ArchitectureId;

    public ArchitectureHidService(final IHIDSender hidSender, final int architectureId)
    {
        super(hidSender);
        m_ArchitectureId = architectureId;
    }

    /**
     * Returns the constant 0 for every architecture.
     */
    public int getVersion()
    {
        return 0;
    }

    /**
     * The iterator is given this service, so it reads through the same architecture id and layout.
     */
    public Iterator getDataIterator()
    {
        return new DataIterator(this);
    }

    public Iterator getEventIterator()
    {
        return new EventIterator(this);
    }

    /**
     * Base delay per id, plus 30 on Mac OS X. For example, id 7 gives 50 and becomes 80 on a Mac.
     * Unlisted ids start at 20.
     */
    public int getRebootDelaySeconds()
    {
        int result;

        switch(m_ArchitectureId)
        {
        case 2:
        case 3:
            result = 60;
            break;

        case 7:
            result = 50;
            break;

        case 8:
            result = 30;
            break;

        default:
            result = 20;
        }

        if (OSUtil.isMacOsx())
        {
            result += 30;
        }
        return (result);
    }

    /**
     * Id 2 gives 50000, ids 3 and 7 give 150000, and id 8 and every other id give 300000.
     * startConfiguration passes this value to getHIDData.
     */
    public int getCommunicationTimeConstant()
    {
        int result;

        switch (m_ArchitectureId)
        {
        case 2:
            result = 50000;
            break;

        case 3:
        case 7:
            result = 150000;
            break;

        case 8:
            result = 300000;
            break;

        default:
            result = 300000;
        }

        return result;
    }

    /**
     * Ids 3, 7, 8 and 9 share 0x020000 and id 2 uses 0x006000. Any other id gives 0. The offset
     * getters below are added to this value to find the stored pointers.
     */
    public int getConfigurationBaseAddress()
    {
        int result;
        switch (m_ArchitectureId)
        {
        case 2:
            result = 0x006000;
            break;

        case 3:
            result = 0x020000;
            break;

        case 7:
            result = 0x020000;
            break;

        case 8:
            result = 0x020000;
            break;

        case 9:
            result = 0x020000;
            break;

        default:
            result = 0x000000;
        }
        return result;
    }

    /**
     * Only id 2 has a nonzero start. Every other id returns 0.
     */
    public int getEmbeddedConfigurationStartVirtualAddress()
    {
        switch (m_ArchitectureId)
        {
            case 2:
                return (0x004000);

            default:
                return (0x000000);
        }
    }

    /**
     * For id 9 the start lies past the virtual serial flash region: 0x020000 + 0x800000 =
     * 0x820000. Ids 3 and 7 give 0x020000, id 8 gives the base address, and id 2 gives 0x006000.
     */
    public int getUserConfigurationStartVirtualAddress()
    {
        int result = 0;
        switch (m_ArchitectureId)
        {
        case 8:
            result = getConfigurationBaseAddress();
            break;
        case 9:
            result = (getConfigurationBaseAddress()) + (getVirtualSerialFlashAddress()); // starts after serialized flash
            break;
        case 7:
            result = (0x020000);
            break;
        case 3:
            result = 0x020000;
            break;
        case 2:
            result = 0x006000;
            break;
        default:
            result = 0x000000;
            break;
        }
        return result;
    }

    public int getVirtualSerialFlashAddress()
    {
        switch (m_ArchitectureId)
        {
            case 9:
                return (0x800000);

            default:
                return (0x000000);
        }
    }

    /**
     * Byte offset from the configuration base address to the event pointer. For example, id 3
     * reads at 0x020000 + 12 = 0x02000C. Unlisted ids give 0.
     */
    private int getEventOffset()
    {
        switch (m_ArchitectureId)
        {
            case 2:
                return (8);
            case 3:
                return (12);
            case 8:
                return (20);
            case 9:
                return (20);
            case 7:
                return (17);
        }
        return 0;
    }

    /**
     * Byte offset of the data pointer. Ids 2 and 3 share 5, ids 8 and 9 share 12, and unlisted ids
     * give 0.
     */
    private int getDataOffset()
    {
        switch (m_ArchitectureId)
        {
            case 2:
                return (5);
            case 3:
                return (5);
            case 8:
                return (12);
            case 9:
                return (12);
            case 7:
                return (9);
        }
        return 0;
    }

    /**
     * Byte offset of the base-date pointer. Unlisted ids give 0.
     */
    private int getBaseDateOffset()
    {
        switch (m_ArchitectureId)
        {
            case 2:
                return (14);
            case 3:
                return (18);
            case 7:
                return (21);
            case 8:
                return (24);
            case 9:
                return (24);

        }
        return 0;
    }

    /**
     * Returns null for any id outside 2, 3, 7, 8 and 9, because result keeps its initial value. A
     * fresh progress context is created on every call.
     */
    public AddressRange getEventAddressRange() throws ServiceException
    {
        IProgressContext progress = new ProgressContext();
        AddressRange result = null;

        switch (m_ArchitectureId)
        {
        case 2:
        case 3:
            result = getEventAddressRangeProtocol2(progress, getConfigurationBaseAddress() + getEventOffset());
            break;
        case 7:
        case 8:
            result = getEventAddressRangeProtocol7(progress, getConfigurationBaseAddress() + getEventOffset());
            break;
        case 9:
            result = getEventAddressRange600Series(progress, getConfigurationBaseAddress() + getEventOffset());
        }

        return result;
    }

    /**
     * Reads a 6-byte record at the pointer address. Byte 2 must be 0xff. The first two bytes are a
     * count of 8-byte units, so a count of 16 gives a size of 128, and bytes 3 to 5 give the
     * start. The range is returned only if it fits wholly inside flash; otherwise the result is
     * null.
     */
    private AddressRange getEventAddressRangeProtocol2(IProgressContext progress, int physicalAddress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        AddressRange result = null;
        IFlashService flashService = (IFlashService) getService(IFlashService.class);

        childProgress.setLimitAsPercentage(90);

        byte[] data = new byte[6];
        flashService.readFlash(childProgress, physicalAddress, data);

        childProgress.setLimitAsPercentage(100);

        if (ByteUtil.getIntFromByte(data[2]) == 0xff)
        {
            int size = 8 * ByteUtil.getIntFromByteArray(data, 0, 2);
            int start = ByteUtil.getIntFromByteArray(data, 3, 3);

            // Progress reaches 100 only when the record passes the 0xff check.
            childProgress.setProgressAsPercentage(100);

            if (start < flashService.getFlashSize())
            {
                int finish = start + size;
                if (finish <= flashService.getFlashSize())
                {
                    result = new AddressRange(start, size);
                }
            }
        }
        return result;
    }

    /**
     * Follows a 3-byte pointer to an 8-byte block that holds the count, the start and the finish.
     * The block is read only if it lies below flash size minus 8, so all 8 bytes stay within
     * flash.
     */
    private AddressRange getEventAddressRangeProtocol7(IProgressContext progress, int physicalAddress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        AddressRange result = null;
        IFlashService flashService = (IFlashService) getService(IFlashService.class);

        final byte[] data = new byte[3];
        childProgress.setLimitAsPercentage(45);
        flashService.readFlash(childProgress, physicalAddress, data);
        int blockStart = ByteUtil.getIntFromBytes(data);

        if (blockStart < flashService.getFlashSize() - 8)
        {
            byte[] block = new byte[8];
            childProgress.setLimitAsPercentage(90);
            flashService.readFlash(childProgress, blockStart, block);
            childProgress.setLimitAsPercentage(100);

            int size = 8 * ByteUtil.getIntFromByteArray(block, 0, 2);
            int start = ByteUtil.getIntFromByteArray(block, 2, 3);
            int finish = ByteUtil.getIntFromByteArray(block, 5, 3);

            childProgress.setProgressAsPercentage(100);

            // The stored finish must equal start plus size. For example, a count of 4 gives size
            // 32, so a start of 0x1000 needs a finish of 0x1020. A mismatch returns null.
            if (start + size == finish && finish <= flashService.getFlashSize())
            {
                result = new AddressRange(start, size);
            }
        }
        return (result);
    }

    /**
     * Same block layout as the protocol 7 reader, but through the external memory reader. The
     * verify calls stand in for the flash-size checks, so on a normal return this method always
     * returns a non-null range.
     */
    private AddressRange getEventAddressRange600Series(IProgressContext progress, int physicalAddress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();

        IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

        childProgress.setLimitAsPercentage(40);

        int blockStart = externalMemoryReaderService.readConfigurationPointer(physicalAddress);
        externalMemoryReaderService.verifyConfigurationAddress((blockStart - 8));

        byte[] block = new byte[8];
        childProgress.setLimitAsPercentage(90);
        externalMemoryReaderService.readConfigurationByteArray(childProgress, blockStart, block);
        childProgress.setLimitAsPercentage(100);

        int size = 8 * ByteUtil.getIntFromByteArray(block, 0, 2);
        int start = ByteUtil.getIntFromByteArray(block, 2, 3);

        externalMemoryReaderService.verifyConfigurationAddressRange(start, size);

        childProgress.setProgressAsPercentage(100);

        return new AddressRange(start, size);
    }

    /**
     * Ids 2, 3, 7 and 8 share one flash-based layout and id 9 uses external memory. Any other id
     * returns null.
     */
    public AddressRange getDataAddressRange() throws ServiceException
    {
        IProgressContext progress = new ProgressContext();
        AddressRange result = null;

        switch(m_ArchitectureId)
        {
        case 2:
        case 3:
        case 7:
        case 8:
            result = getDataAddressRangeProtocol2(progress, getConfigurationBaseAddress() + getDataOffset());
            break;

        case 9:
            result = getDataAddressRange600Series(progress, getConfigurationBaseAddress() + getDataOffset());
            break;
        }

        return result;
    }

    /**
     * Follows a 3-byte pointer to a header that starts with a marker. 0xDEAD means a 2-byte size
     * and 4 header bytes, and 0xFEED means a 3-byte size and 5 header bytes. Five bytes are read
     * either way. Any other marker returns null.
     */
    private AddressRange getDataAddressRangeProtocol2(IProgressContext progress, int physicalAddress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        IFlashService flashService = (IFlashService) getService(IFlashService.class);

        final byte[] data = new byte[3];
        childProgress.setLimitAsPercentage(30);

        flashService.readFlash(childProgress, physicalAddress, data);
        childProgress.setLimitAsPercentage(80);

        int start = ByteUtil.getIntFromBytes(data);
        if (start < flashService.getFlashSize())
        {
            byte[] magicHead = new byte[5];
            flashService.readFlash(childProgress, start, magicHead);

            int formatOverhead = 0;
            int size = 0;

            int magicHeader = ByteUtil.getIntFromByteArray(magicHead, 0, 2);

            if (magicHeader == 0xDEAD)
            {
                formatOverhead = 4;
                size = ByteUtil.getIntFromByteArray(magicHead, 2, 2);
            }
            else if (magicHeader == 0xFEED)
            {
                formatOverhead = 5;
                size = ByteUtil.getIntFromByteArray(magicHead, 2, 3);
            }

            // The stored size includes the header, so both start and size move past it. For
            // example, pointer 0x1000 with 0xDEAD and size 100 gives start 0x1004, size 96, and
            // finish 0x1064, where the trailer is read.
            if (formatOverhead > 0)
            {
                start += formatOverhead;
                size -= formatOverhead;

                int finish = start + size;
                // The finish must lie strictly below the flash size. The 2-byte trailer at the
                // finish must read 0xBEEF, or the method falls through to null.
                if (finish < flashService.getFlashSize())
                {
                    childProgress.setLimitAsPercentage(100);
                    byte[] magicTrail = new byte[2];
                    flashService.readFlash(childProgress, finish, magicTrail);

                    if (ByteUtil.getIntFromBytes(magicTrail) == 0xBEEF)
                    {
                        return new AddressRange(start, size);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same header, size and trailer rules as the flash version. The pointer and the computed
     * finish are checked with verifyConfigurationAddress instead of comparisons against the flash
     * size.
     */
    private AddressRange getDataAddressRange600Series(IProgressContext progress, int physicalAddress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

        int start = externalMemoryReaderService.readConfigurationPointer(physicalAddress);
        externalMemoryReaderService.verifyConfigurationAddress(start);
        childProgress.setLimitAsPercentage(70);

        byte[] magicHead = new byte[5];
        externalMemoryReaderService.readConfigurationByteArray(childProgress, start, magicHead);

        int formatOverhead = 0;
        int size = 0;

        int magicHeader = ByteUtil.getIntFromByteArray(magicHead, 0, 2);

        if (magicHeader == 0xDEAD)
        {
            formatOverhead = 4;
            size = ByteUtil.getIntFromByteArray(magicHead, 2, 2);
        }
        else if (magicHeader == 0xFEED)
        {
            formatOverhead = 5;
            size = ByteUtil.getIntFromByteArray(magicHead, 2, 3);
        }

        if (formatOverhead != 0)
        {
            start += formatOverhead;
            size -= formatOverhead;

            int finish = start + size;

            externalMemoryReaderService.verifyConfigurationAddress(finish);

            childProgress.setLimitAsPercentage(100);

            byte[] magicTrail = new byte[2];

            externalMemoryReaderService.readConfigurationByteArray(childProgress, finish, magicTrail);

            if (ByteUtil.getIntFromBytes(magicTrail) == 0xBEEF)
            {
                return new AddressRange(start, size);
            }
        }
        return null;
    }

    /**
     * Ids 2, 3 and 7 use the 6-byte date layout, id 8 the 7-byte layout, and id 9 the same 7-byte
     * layout through external memory. Any other id returns null instead of throwing.
     */
    public Calendar getConfigurationBaseDate() throws ServiceException {
        IProgressContext progress = new ProgressContext();
        Calendar result = null;

        switch(m_ArchitectureId)
        {
        case 2:
        case 3:
        case 7:
            result = getConfigurationBaseDate(progress, getConfigurationBaseAddress() + getBaseDateOffset());
            break;

        case 8:
            result = getConfigurationBaseDateProtocol8(progress, getConfigurationBaseAddress() + getBaseDateOffset());
            break;
            
        case 9:
            result = getConfigurationBaseDateEspressoSeries(progress, getConfigurationBaseAddress() + getBaseDateOffset());
            break;
        }

        return result;
    }

    /**
     * The record is a 2-byte header at Start, 6 date bytes at Start+2 to Start+7, and a 2-byte
     * trailer at Start+8. Start must lie below flash size minus 10 so that the record fits. Any
     * failed check throws a ServiceException.
     */
    private Calendar getConfigurationBaseDate(IProgressContext progress, int address) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        IFlashService flashService = (IFlashService) getService(IFlashService.class);
        assert address >= 0;

        // Get the start of the date data
        childProgress.setLimitAsPercentage(20);
        byte[] StartBytes = new byte[3];
        flashService.readFlash(childProgress, address, StartBytes);
        int Start = ByteUtil.getIntFromBytes(StartBytes);

        if (Start < flashService.getFlashSize()-10)
        {
            // Get and validate the header magic number
            childProgress.setLimitAsPercentage(35);
            byte[] MagicHead = new byte[2];
            flashService.readFlash(childProgress, Start, MagicHead);
            int magicHeadHeader = ByteUtil.getIntFromBytes(MagicHead);

            if (magicHeadHeader == 0xADDE)
            {
                // Get and validate the trailer magic number
                childProgress.setLimitAsPercentage(50);
                byte[] MagicTrail = new byte[2];
                flashService.readFlash(childProgress, Start+8, MagicTrail);
                int magicTrailHeader = ByteUtil.getIntFromBytes(MagicTrail);

                if (magicTrailHeader == 0xEFBE)
                {
                    // Both magic numbers match - the flash data is valid
                    // Grab the date data.
                    childProgress.setLimitAsPercentage(100);
                    byte[] DateBytes = new byte[6];
                    flashService.readFlash(childProgress, Start+2, DateBytes);
                    int Seconds = ByteUtil.getIntFromByteArray(DateBytes, 0,1);
                    int Minutes = ByteUtil.getIntFromByteArray(DateBytes, 1,1);
                    int Hours   = ByteUtil.getIntFromByteArray(DateBytes, 2,1);
                    int Days    = ByteUtil.getIntFromByteArray(DateBytes, 3,1);
                    int Months  = ByteUtil.getIntFromByteArray(DateBytes, 4,1);
                    int Years   = ByteUtil.getIntFromByteArray(DateBytes, 5,1);
                    Calendar pCalendar = Calendar.getInstance();
                    // Bytes are seconds, minutes, hours, day, month and year. For example, 30, 15,
                    // 10, 4, 2 and 21 give set(2021, 2, 5, 10, 15, 30). The day is stored one
                    // lower and the year is an offset from 2000.
                    pCalendar.set(Years+2000, Months, Days+1, Hours, Minutes, Seconds);
                    return pCalendar ;
                }
            }
        }

        // date failed!
        throw new ServiceException("cannot recieve the date from the device");
    }

    /**
     * Like the 6-byte reader, but with a different header marker, 7 date bytes, and the trailer at
     * Start+9. A marker mismatch is logged before the exception. A pointer out of range throws
     * without logging.
     */
    private Calendar getConfigurationBaseDateProtocol8(IProgressContext progress, int address) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        IFlashService flashService = (IFlashService) getService(IFlashService.class);
        assert address >= 0;

        // Get the start of the date data
        childProgress.setLimitAsPercentage(20);
        byte[] StartBytes = new byte[3];
        flashService.readFlash(childProgress, address, StartBytes);
        int Start = ByteUtil.getIntFromBytes(StartBytes);

        if (Start < flashService.getFlashSize()-10)
        {
            // Get and validate the header magic number
            childProgress.setLimitAsPercentage(35);
            byte[] MagicHead = new byte[2];
            flashService.readFlash(childProgress, Start, MagicHead);
            int magicHeadHeader = ByteUtil.getIntFromBytes(MagicHead);

            if (magicHeadHeader == 0xADDF)
            {
                // Get and validate the trailer magic number
                childProgress.setLimitAsPercentage(50);
                byte[] MagicTrail = new byte[2];
                flashService.readFlash(childProgress, Start+9, MagicTrail);
                int magicTrailHeader = ByteUtil.getIntFromBytes(MagicTrail);

                if (magicTrailHeader == 0xEFBF)
                {
                    // Both magic numbers match - the flash data is valid
                    // Grab the date data.
                    childProgress.setLimitAsPercentage(100);
                    byte[] DateBytes = new byte[7];
                    flashService.readFlash(childProgress, Start+2, DateBytes);
                    int Seconds = ByteUtil.getIntFromByteArray(DateBytes, 0,1);
                    int Minutes = ByteUtil.getIntFromByteArray(DateBytes, 1,1);
                    int Hours   = ByteUtil.getIntFromByteArray(DateBytes, 2,1);
                    int Days    = ByteUtil.getIntFromByteArray(DateBytes, 3,1);
                    // The month and year come from indexes 5 and 6, so the byte at index 4 is not
                    // used in the date.
                    int Months  = ByteUtil.getIntFromByteArray(DateBytes, 5,1);
                    int Years   = ByteUtil.getIntFromByteArray(DateBytes, 6,1);
                    Calendar pCalendar = Calendar.getInstance();
                    pCalendar.set(Years+2000, Months, Days+1, Hours, Minutes, Seconds);
                    return pCalendar ;
                }
                else
                {
                    LOGGER.info("FAILED to match the Magic Trailer");
                }
            }
            else
            {
                LOGGER.info("FAILED to match the Magic header");
            }
        }

        // date failed!
        throw new ServiceException("cannot recieve the date from the device");
    }
    
    /**
     * Uses the same 7-byte date layout as the protocol 8 reader, but through external memory. The
     * pointer is checked with verifyConfigurationAddressRange instead of a flash-size comparison,
     * and mismatches are not logged.
     */
    public Calendar getConfigurationBaseDateEspressoSeries(IProgressContext progress, int physicalAddress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

        // Get the start of the date data
        assert physicalAddress >= 0;
        int start = externalMemoryReaderService.readConfigurationPointer(physicalAddress);
        externalMemoryReaderService.verifyConfigurationAddressRange(start, 10);
        
        childProgress.setLimitAsPercentage(20);
        
        // Get and validate the header magic number
        byte[] magicHead = new byte[2];
        externalMemoryReaderService.readConfigurationByteArray(childProgress, start, magicHead);

        childProgress.setLimitAsPercentage(40);
        
        int magicHeadHeader = ByteUtil.getIntFromBytes(magicHead);

        if (magicHeadHeader == 0xADDF)
        {
            // Get and validate the trailer magic number
            byte[] MagicTrail = new byte[2];
            externalMemoryReaderService.readConfigurationByteArray(childProgress, start+9, MagicTrail);
            int magicTrailHeader = ByteUtil.getIntFromBytes(MagicTrail);

            if (magicTrailHeader == 0xEFBF)
            {
                // Both magic numbers match - the flash data is valid
                // Grab the date data.
                childProgress.setLimitAsPercentage(100);
                byte[] DateBytes = new byte[7];
                externalMemoryReaderService.readConfigurationByteArray(childProgress, start+2, DateBytes);
                int Seconds = ByteUtil.getIntFromByteArray(DateBytes, 0,1);
                int Minutes = ByteUtil.getIntFromByteArray(DateBytes, 1,1);
                int Hours   = ByteUtil.getIntFromByteArray(DateBytes, 2,1);
                int Days    = ByteUtil.getIntFromByteArray(DateBytes, 3,1);
                int Months  = ByteUtil.getIntFromByteArray(DateBytes, 5,1);
                int Years   = ByteUtil.getIntFromByteArray(DateBytes, 6,1);
                Calendar pCalendar = Calendar.getInstance();
                pCalendar.set(Years+2000, Months, Days+1, Hours, Minutes, Seconds);
                return pCalendar ;
            }
        }
        // date failed!
        throw new ServiceException("cannot recieve the date from the device");
    }

    /**
     * Reads a 2-byte marker at the configuration base address through the flash service for every
     * id, and maps it to a protocol number that matches the architecture ids above. Two different
     * markers both map to 8, and an unknown marker gives 0.
     */
    public int getProtocol() throws ServiceException
    {
        IFlashService flashService = (IFlashService) getService(IFlashService.class);

        IProgressContext progress = new ProgressContext();
        byte[] magicBytes = new byte[2];
        int protocol = 0;

        flashService.readFlash(progress, getConfigurationBaseAddress(), magicBytes);
        int magicHeader = ByteUtil.getIntFromBytes(magicBytes);

        switch (magicHeader)
        {
        case 0x03A5:
            protocol = 2;
            break;
        case 0x0369:
            protocol = 3;
            break;
        case 0x4D42:
            protocol = 7;
            break;
        case 0x4841:
            protocol = 8;
            break;
        case 0x5054:
            protocol = 8;
            break;
        }
        return protocol;
    }

    /**
     * Id 6 appears only in this switch. For id 9 the result depends on the region: regions 0 and 1
     * give 0x010000, region 2 gives 0x001000, and other regions give 0. Unlisted ids also give 0.
     */
    public int getPicMaxmiumAddress(int regionId)
    {
        int maxAddress = 0;
        switch(m_ArchitectureId)
        {
            case 2:
                maxAddress = 0x004000;
                break;

            case 3:
            case 6:
            case 7:
            case 8:
                maxAddress = 0x010000;
                break;
            
            case 9:
                switch (regionId)
                {
                    case 0:
                    case 1:
                    maxAddress = 0x010000;
                    break;
                    case 2:
                    maxAddress = 0x001000;
                    break;
                    default:
                    break;
                }
                break;
        }

        return maxAddress;
    }
    
    /**
     * Does nothing for ids other than 9.
     */
    public void startConfiguration(int entryPoint, int configuration) throws ServiceException
    {
        if (m_ArchitectureId == 9)
        {
            ConfigRestartCommand command = new ConfigRestartCommand(entryPoint, configuration);
            sendHIDData(command.getRawBytes());
            // Waits for a reply, passing the communication time constant, then calls
            // selectivePingUnit before the reply is parsed. A reply not marked done throws a
            // ServiceException.
            byte[] response = getHIDData(getCommunicationTimeConstant());
            selectivePingUnit();
            DoneResponse returnValue = command.getResponse(response);
            
            if (returnValue.isDone())
            {
                return;
            }
            throw new ServiceException("Invalid return for ConfigRestartCommand");
        }
    }
}
