/*
 * Writes, checks and reads firmware and configuration regions on HID-connected devices.
 * startUpdate prepares a region, writeUpdate writes an image, and verifyUpdate reads back part of
 * it; readRegion and writeSingleMemory give direct memory access. Many paths branch on the product
 * type from the SystemInfo passed to the constructor, which picks the image format, the flash
 * address and the checks used. Image writes go through the flash service and are read back and
 * compared, and several bootloader, safe-mode and region 5/11 paths retry the whole write up to
 * three times. Flash, RAM, EEPROM, program and architecture services are looked up through
 * getService on each call rather than held in fields.
 */
package com.garnelix.harmony.hid.services.update;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.core.memory.IProgramService;
import com.garnelix.harmony.hid.core.memory.IRamService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

/**
 * Concrete implementation for the <code>IUpdateService</code>.
 */
public class UpdateHidService extends AbstractHidService implements IUpdateService {
    private static final Logger LOGGER = Logger.getLogger(UpdateHidService.class);

    /**
     * Device information fixed at construction; its product type selects the per-architecture
     * branch in many methods below, and its firmware type is read only by startUpdate.
     */
    private SystemInfo m_SystemInfo;

    /**
     * Creates a new Update Service
     * 
     * @param i_HIDSender
     *            IHIDSender to use for service calls
     * @param i_SystemInfo
     *            Static information about the HID device
     */
    public UpdateHidService(IHIDSender i_HIDSender, SystemInfo i_SystemInfo) {
        super(i_HIDSender);
        m_SystemInfo = i_SystemInfo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.IVersionService#getVersion()
     */
    public int getVersion() {
        // A fixed version of 0; nothing else in this class reads it.
        return 0;
    }

    /**
     * Waits five seconds before the device's state data is written
     */
    public void waitBeforeWriteStateData() {
        try {
            // Blocks the calling thread for 5000 ms; an interrupt only cuts the wait short, since
            // the exception is caught and dropped and the method returns normally.
            Thread.sleep(5000);
        } catch (InterruptedException e) { }
    }
    
    /**
     * Returns whether this architecture requires a hardreset after a firmware update in order for changes to take
     * effect
     * 
     * @return <code>true</code> if architecture requires a hardreset otherwise <code>false</code>
     */
    public boolean isRequiredHardReset() {
        int architectureId = m_SystemInfo.getProductType();

        // Product types below 9 need a hard reset, as do 12 and 14; for example 8 gives true, 9
        // and 11 give false, 12 gives true.
        return (architectureId < 9)
                || (architectureId == 12) 
                || (architectureId == 14);
    }

    /**
     * Returns whether the initiate/close TCP device is required for the given HID device, i.e. whether the TCP
     * channel is opened just before each update and closed just after completing it.
     * 
     * @return true if initiation/close TCP channel is required for each update.
     */
    public boolean isRequiredToCloseTcpChannelForEachUpdate() {
        // No per-update TCP channel handling is needed, and the two TCP methods below do nothing
        // on the device.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean initiateUpdateTCPChannel() throws ServiceException {
        // No TCP channel is opened here; false is returned without any device traffic.
        return false;
    }

    /**
     * Reports success whatever the time argument is, and touches no connection.
     */
    public boolean closeTcpChannel(int time) {
        // do nothing all the time.
        return true;
    }
    
    /**
     * Starts an update operation
     * 
     * @param i_flags
     *            vendor specific bit flags
     * @param regionId
     *            the region to be updated
     * @throws ServiceException
     *            if the region is not known
     */
    public void startUpdate(int i_flags, int regionId) throws ServiceException {

        // switch regions identifying onto what's immediately required
        switch (regionId) {
        // Regions 0 to 2 share one preparation: unless the firmware type is 4, the architecture
        // service starts configuration 9 with argument 0; if no architecture service is found, the
        // call is skipped silently.
        case 0:
        case 1:
        case 2:
            // boot loader, safe mode and application; skipped for firmware type 4
            if (m_SystemInfo.getFirmwareType() != 4) {
                IArchitectureService archService = (IArchitectureService)getService(IArchitectureService.class);
                if (archService != null) {
                    archService.startConfiguration(9, 0);
                }
            }
            break;
        // Regions 3, 5, 7 and 11 need no preparation, but they are accepted here and so do not
        // reach the default throw.
        case 3:
        case 5:
        case 7:
        case 11:
            // do nothing for these ones
            break;
        // Region 4 starts two configurations in order, 2 with 2 and then 5 with 0; if the first
        // throws, the second is not sent.
        case 4:
        {
            IArchitectureService archService = ( IArchitectureService )getService(IArchitectureService.class);
            if(archService != null)
            {
                archService.startConfiguration(2, 2);
                archService.startConfiguration(5, 0);
            }
        }
            break;
        default:
            // Any other region id, such as 6 or 8, is rejected here, whereas writeUpdate ignores
            // such regions without an error.
            throw new ServiceException("HIDServiceExceptionInvalidRegionID");
        }
    }

    /**
     * Writes a chunk of update data
     * 
     * @param i_firmware
     *            to update
     * @param i_size
     *            the size of update
     * @param regionId
     *            the region to be updated: 0 boot loader, 1 safe mode, 2 application, 3 embedded configuration,
     *            4 user configuration; other regions are only written for some architectures
     * @param progress
     *            progress context of the write
     * @throws ServiceException
     */
    public void writeUpdate(final byte[] i_firmware, int i_size, int regionId, IProgressContext progress)
            throws ServiceException {

        // validate region
        switch (regionId) {
        // Regions 0, 1 and 2 go to per-architecture writers, and each of them takes its own
        // address, size check and retry policy from the product type.
        case 0:
            //Write the boot loader firmware
            writeBootLoaderFirmware(progress, i_firmware, i_size);
            break;
        case 1:
            //Write the safemode firmware
            writeSafeModeFirmware(progress, i_firmware, i_size);
            break;
        case 2:
            //Write the application firmware
            writeApplicationFirmware(progress, i_firmware, i_size);
            break;
        case 3:
        {
            // embedded configuration area
            IProgressContext pushContext = progress.pushContext();
            IFlashService h_writeService = (IFlashService)getService(IFlashService.class);
            IArchitectureService h_archService = ( IArchitectureService )getService(IArchitectureService.class);
            // The child context is capped at 5 percent during invalidation and raised to 100
            // before the write, while writeFlash itself is given the parent context.
            pushContext.setLimitAsPercentage(5.0D);

            int archId = m_SystemInfo.getProductType();
            // Product types 12 and 14 invalidate only the embedded flash before the embedded
            // configuration is written; every other type invalidates through invalidateFlash.
            switch( archId )
            {
                case 12:
                case 14:
                    h_writeService.invalidateEmbeddedFlash();
                    break;
                default:
                    h_writeService.invalidateFlash();
                    break;
            }

            pushContext.setLimitAsPercentage(100.0D);
            // The image is written as given, without getValidFirmware formatting and without a
            // read-back here, at the address the architecture service reports for the embedded
            // configuration.
            h_writeService.writeFlash(progress, h_archService.getEmbeddedConfigurationStartVirtualAddress(), i_firmware, true);
        }
            break;
        case 4:
        {
            // user configuration area
            IProgressContext pushContext = progress.pushContext();
            IFlashService h_writeService = (IFlashService)getService(IFlashService.class);
            IArchitectureService h_archService = ( IArchitectureService )getService(IArchitectureService.class);
            pushContext.setLimitAsPercentage(5.0D);
            // Region 4 invalidates flash on every product type and then writes the user
            // configuration at its reported start address; verifyUpdate later reads back its first
            // bytes from that same address.
            h_writeService.invalidateFlash();
            pushContext.setLimitAsPercentage(90.0D);
            h_writeService.writeFlash(progress, h_archService.getUserConfigurationStartVirtualAddress(), i_firmware, true);
            pushContext.setLimitAsPercentage(100.0D);

            // clear the event area after the configuration has been written
            try
            {
                // The event area is cleared only after the configuration write. A null or empty
                // range skips the erase, and a ServiceException from getting the range or from
                // erasing is logged as a warning, so the region 4 write still completes normally.
                AddressRange eventRange = h_archService.getEventAddressRange();
                if (eventRange != null && eventRange.getSize() > 0)
                {
                    h_writeService.eraseFlash(eventRange.getStart(), eventRange.getSize());
                }
            }
            catch (ServiceException e)
            {
                LOGGER.warn("Error erasing event flash", e);
            }
        }
            break;
        case 5:
        {
            // Region 5 is written only on product type 12; it is rejected on 14 and ignored on any
            // other type.
            int archId = m_SystemInfo.getProductType();
            switch( archId )
            {
                case 12:
                {
                    IProgressContext localContext = progress.pushContext();
                    localContext.setLimitAsPercentage(10.0);
                    IRamService h_RamService = (IRamService) getService(IRamService.class);
                    // A RAM write of 0 to address 0 comes before the image write; the application
                    // paths use the same call and follow it with a write of 2 afterwards.
                    h_RamService.verifyRamWrite(0, 0);
                    localContext.setLimitAsPercentage(100.0);

                    ServiceException exceptionFlag = null;
                    // For type 12, getValidFirmware checks the header length and returns a buffer
                    // the same size as the input, so the 0x4000 limit below applies to the input
                    // length as well.
                    byte[] firmwareData = getValidFirmware(i_firmware, i_size);
                    // Images of 0x4000 bytes or more are skipped with no write and no exception;
                    // for example, a 0x3FC0-byte image is written and a 0x4000-byte one is not.
                    if (firmwareData.length < 0x4000)
                    {
                        byte[] blockData = fillDataByBlockSize(firmwareData, 64);
                        // Makes up to BOOTLOADER_IMAGE_WRITE_ATTEMPT tries. A successful write
                        // breaks out of the loop, a failed one moves on to the next try, and only
                        // the exception from the last try is kept and rethrown after the loop.
                        for( int iterator = 0 ; iterator < BOOTLOADER_IMAGE_WRITE_ATTEMPT ; iterator++ )
                        {
                            try
                            {
                                // On type 12, region 5 goes to 0xFF0000 through the bootloader
                                // writer, which also clears the boot lock, invalidates flash and
                                // verifies by reading back.
                                writeBootloaderFirmwareForAddress(progress, 0xFF0000, blockData);
                            }
                            catch( ServiceException exception )
                            {
                                if( iterator == (BOOTLOADER_IMAGE_WRITE_ATTEMPT - 1 ))
                                {
                                    exceptionFlag = exception;
                                }
                                continue;
                            }
                            break;
                        }
                        //Throw only when failed thrice
                        if( exceptionFlag != null ) { throw exceptionFlag; }
                    }
                }
                    break;
                case 14:
                {
                    // Product type 14 refuses region 5 outright; the message is logged and then
                    // thrown.
                    String exception = "HIDServiceExceptionUnsupportedRegion(5)";
                    LOGGER.error(exception);
                    throw new ServiceException(exception);
                }
                default:
                    break;
            }
        }
            break;
        case 11:
        {
            // Region 11 works like region 5 for product type 12, but with a 0x1000-byte limit and
            // the address 0xFFE000; other types, 14 included, ignore it.
            int archId = m_SystemInfo.getProductType();
            switch( archId )
            {
                case 12:
                {
                    IProgressContext localContext = progress.pushContext();
                    localContext.setLimitAsPercentage(10.0);
                    IRamService h_RamService = (IRamService) getService(IRamService.class);
                    h_RamService.verifyRamWrite(0, 0);
                    localContext.setLimitAsPercentage(100.0);

                    ServiceException exceptionFlag = null;
                    byte[] firmwareData = getValidFirmware(i_firmware, i_size);
                    if (firmwareData.length < 0x1000)
                    {
                        byte[] blockData = fillDataByBlockSize(firmwareData, 64);
                        for( int iterator = 0 ; iterator < BOOTLOADER_IMAGE_WRITE_ATTEMPT ; iterator++ )
                        {
                            try
                            {
                                writeBootloaderFirmwareForAddress(progress, 0xFFE000, blockData);
                            }
                            catch( ServiceException exception )
                            {
                                if( iterator == (BOOTLOADER_IMAGE_WRITE_ATTEMPT - 1 ))
                                {
                                    exceptionFlag = exception;
                                }
                                continue;
                            }
                            break;
                        }
                        //Throw only when failed thrice
                        if( exceptionFlag != null ) { throw exceptionFlag; }
                    }
                }
                    break;
                default:
                    break;
            }
        }
            break;
        default:
            // do nothing
            break;
        }
    } // end of writeUpdate method



    //Write the boot loader firmware
    private void writeBootLoaderFirmware(final IProgressContext progress,
            final byte[] i_firmware, int i_size) throws ServiceException {

        // One child context is pushed for the whole bootloader write, and each architecture branch
        // raises its limit as it moves through validation, preparation and writing.
        IProgressContext pushContext = progress.pushContext();
        int archId = m_SystemInfo.getProductType();
        switch (archId) {
        case 2:
        {
             //validate
            pushContext.setLimitAsPercentage(10.0);
            // Type 2 reformats the image through getValidFirmware, so the input must be exactly
            // 0x3D80 bytes; it is then written at address 0 with flash invalidation, after an
            // EEPROM write of 0 to address 0.
            byte[] firmwareData = getValidFirmware(i_firmware, i_size);
            pushContext.setLimitAsPercentage(20.0);
            IEepromService h_EepromService = (IEepromService) getService(IEepromService.class);
            h_EepromService.verifyEepromWrite(0, 0);
            pushContext.setLimitAsPercentage(100.0);
            writeFirmwareForAddress(progress, 0, firmwareData, true);
        }
            break;
        case 3:
        case 7:
        {
            pushContext.setLimitAsPercentage(10.0);
            // Types 3 and 7 write the raw image at address 0, with no getValidFirmware call and no
            // size check of their own.
            byte[] firmwareData1 = i_firmware;
            pushContext.setLimitAsPercentage(20.0);

            IRamService h_RamService1 = (IRamService) getService(IRamService.class);
           
            // Interrupts are turned off before the write and turned back on in the finally block,
            // so they come back on even when the RAM write or the flash write throws; if
            // setInterrupts(false) itself throws, the try block and its write are never reached.
            h_RamService1.setInterrupts(false);
            try {
           
            h_RamService1.verifyRamWrite(0, 0);
            pushContext.setLimitAsPercentage(95.0);
            writeFirmwareForAddress(progress, 0, firmwareData1, true);
            } finally {
           
            // now re-enable the interrupt
            pushContext.setLimitAsPercentage(100.0);
            h_RamService1.setInterrupts(true);
            }
        }
            break;
        case 8:
        {
            // Type 8 merges the settings the device marks as retained into the new image, then
            // writes it at address 0 with up to three attempts.
            pushContext.setLimitAsPercentage(10.0);
            
            IRamService h_RamService = (IRamService) getService(IRamService.class);
            h_RamService.verifyRamWrite(0, 0);

            IFlashService h_FlashService = (IFlashService) getService(IFlashService.class);
            
            // Sections of the device data marked as retained are copied into the new image
            try {
                pushContext.setLimitAsPercentage(20.0);
                // Read 256 bytes from flash(remote) at address 256
                byte[] firmwareDataOriginal = new byte[256];
                // The 256 bytes read from device address 256 line up with image bytes 256 to 511:
                // buffer index i corresponds to image index i + 256, which is why the helpers are
                // given an offset of 256.
                h_FlashService.readFlash(pushContext, 256, firmwareDataOriginal);
                    
                // updateSectionsForArchitecture8 edits i_firmware in place, so the caller's array
                // changes. It reads image byte 264 and may touch image bytes up to 511, so the
                // image must be at least 512 bytes long.
                if (!updateSectionsForArchitecture8(firmwareDataOriginal, i_firmware)) {
                  LOGGER.info("Sections did not update");
                }
            } catch (ServiceException e) {
               
            }
            // A ServiceException from the read is swallowed, and the image is then written with no
            // retained settings merged in.
            pushContext.setLimitAsPercentage(100.0);

            ServiceException exceptionFlag = null;
            // Each retry repeats the whole bootloader write, including the boot-lock release, the
            // invalidation and the read-back; failures before the last one are discarded.
            for( int iterator = 0 ; iterator < BOOTLOADER_IMAGE_WRITE_ATTEMPT ; iterator++ )
            {
                try
                {
                    int address = 0;
                    writeBootloaderFirmwareForAddress(progress, address, i_firmware);
                }
                catch( ServiceException exception )
                {
                    if( iterator == (BOOTLOADER_IMAGE_WRITE_ATTEMPT - 1 ))
                    {
                        exceptionFlag = exception;
                    }
                    continue;
                }
                break;
            }
            //Throw only when failed thrice
            if( exceptionFlag != null ) { throw exceptionFlag; }
        }
            break;
        case 9:
        {
            pushContext.setLimitAsPercentage(100.0);
            // Type 9 accepts only an image of exactly 4096 bytes and writes it raw at address 0;
            // 4095 or 4097 bytes, for example, throw before any device access.
            byte[] firmwareData2 = i_firmware;

            final int BOOTLOADER_SIZE = 4096;
            
            if(firmwareData2.length == BOOTLOADER_SIZE)
            {               
              //Try the write up to three times
              ServiceException exceptionFlag = null;
              // This branch uses a local limit of 3 instead of the class constant, with the same
              // keep-the-last-exception pattern.
              final int attempt = 3;
              for( int iterator = 0 ; iterator < attempt ; iterator++ )
              {
                  try
                  {
                      // Passing false skips flash invalidation, so each attempt repeats only the
                      // write and the read-back comparison.
                      writeFirmwareForAddress(progress, 0, firmwareData2, false);
                  }
                  catch( ServiceException exception )
                  {
                      if( iterator == (attempt - 1 ))
                      {
                          exceptionFlag = exception;
                      }
                      continue;
                  }
                  break;
              }
              //Throw only when failed thrice
              if( exceptionFlag != null ) { throw exceptionFlag; } 
            }
            else
            {
                throw new ServiceException("HIDServiceExceptionCannotWriteBootloaderFirmware");
            }
        }
            break;
        case 14:
        {
           // validate the data to be magic flash (64byte multiples)
            if( i_firmware.length % 64 == 0)
            {
                pushContext.setLimitAsPercentage(100.0);
                byte[] firmwareData4 = i_firmware;
                // 0xFE0000 is the bootloader start
                try
                {
                  int address = 0xFE0000;
                  writeBootloaderFirmwareForAddress(progress, address, firmwareData4 );
                }
                catch( ServiceException exception )
                {                  
                    LOGGER.error("Error on writing boot loader firmware", exception);
                    throw exception;
                }
            }
            else
            {            
                String exception = "HIDServiceExceptionBootloaderInvalidSize ("
                    + i_firmware.length + ")";
                LOGGER.error(exception);
                throw new ServiceException(exception);
            }            
        }
            break;
        case 12:
        {        
            pushContext.setLimitAsPercentage(100.0);
            final int BOOTLOADER_SIZE = 4096;
            
            // Type 12 accepts up to 4096 bytes, including an empty image. It reshapes them with
            // fillDataByBlockSize for 64-byte blocks and writes at 0xFE0000 without invalidation,
            // trying up to three times.
            if(i_firmware.length <= BOOTLOADER_SIZE)
            {
                  //The bootloader is written in 64 byte blocks; try the write up to three times
                  ServiceException exceptionFlag = null;
                  final int attempt = 3;
                  final int VENDOR_BLOCK_SIZE = 64;
                  byte[] firmwareData5 = fillDataByBlockSize(i_firmware, VENDOR_BLOCK_SIZE);
                  
                  int address = 0xFE0000;
                  for( int iterator = 0 ; iterator < attempt ; iterator++ )
                  {
                      try
                      {
                          writeFirmwareForAddress(progress, address, firmwareData5, false);
                      }
                      catch( ServiceException exception )
                      {
                          if( iterator == (attempt - 1 ))
                          {
                              exceptionFlag = exception;
                          }
                          continue;
                      }
                      break;
                  }
                  //Throw only when failed thrice
                  if( exceptionFlag != null ) { throw exceptionFlag; }            
            }
            else
            {            
                throw new ServiceException("HIDServiceExceptionCannotWriteBootloaderFirmware");
            }            
        }
            break;
         default:
            // Product types with no bootloader branch here, such as 11 or 13, are rejected.
            throw new ServiceException("HIDServiceExceptionCannotWriteApplicationFirmware");
         }

    }


    /**
     * Copies retained settings from the device's current 256-byte block into the new image, one
     * 32-byte section at a time. Section n covers buffer bytes 32*(n-1) to 32*n-1 and image bytes
     * 256 higher. The method returns true if any section was merged.
     */
    private boolean updateSectionsForArchitecture8(final byte[] i_DataOriginal, final byte[] i_DataNew)
    {
        boolean update = false;

        // For sections 1:2 = byte by byte copy into unset (0xff) bytes
        for (byte SectionNum = 1; SectionNum <= 2; SectionNum++) {
            // Sections 1 and 2 are merged byte by byte. For example, section 2 uses Address 32 and
            // image bytes 288 to 319, and only image bytes still at 0xff take a device byte that
            // is not 0xff.
            int Address = 0 + (SectionNum - 1) * 32;
            if (retainSection(Address + 256, SectionNum, i_DataNew) > 0) {
                byteCopyFlash(Address, 32, i_DataOriginal, 256, i_DataNew);
                update = true;
            }
        }

        // For sections 3:8 = 'copyFlash' of the whole section
        for (byte SectionNum = 3; SectionNum <= 8; SectionNum++) {
            // Sections 3 to 8 are copied whole over the new image. Section 8 gives mask 0x80,
            // which is -128 as a byte; the != 0 test counts that as retained, where a > 0 test
            // would not.
            int Address = 0 + (SectionNum - 1) * 32;
            if (retainSection(Address + 256, SectionNum, i_DataNew) != 0) {
                copyFlash(Address, 32, i_DataOriginal, 256, i_DataNew);
                update = true;
            }

        }

        return update;
    }
    private int getSectionStart(final byte Section) {
        // Start of section n within the 256-byte block; for example, section 3 starts at 64.
        return 32 * (Section - 1);
    }

    private int getSectionEnd(final byte Section) {
        // Exclusive end of section n; for example, section 3 ends before 96.
        return 32 * (Section);
    }

    // *-------------------------------------------------------------------------------------*;
    // * Function: RetainSection;
    // * Description: Checks the RetainSection bit (byte 264 of the data) for a particular section.;
    // * Returns a non-zero value if the section is to be retained. Otherwise, it returns 0.;
    // *-------------------------------------------------------------------------------------*;
    private byte retainSection(final int SourceAddress, final byte Section, final byte[] i_Data) {
        // The retain flags come from byte 264 of the array passed in;
        // updateSectionsForArchitecture8 passes the new image here, not the device copy, and bit
        // n-1 flags section n.
        int RetainSection = i_Data[264];
        // For example, section 3 gives 1 << 2 = 0x04 and section 8 gives 0x80.
        int SectionMask = 1 << (Section - 1) & 0xff;
        // The callers in this class pass 256 + 32*(n-1), which always falls inside section n's
        // range, so here the result depends only on the flag bit.
        if (SourceAddress >= 256 + getSectionStart(Section)
                              && SourceAddress < 256 + getSectionEnd(Section)) {
            // In section range
            return (byte)(RetainSection & SectionMask);
        } else {
            return 0;
        }
    }

    void byteCopyFlash(int Address, int NumBytes, final byte[] Source, int Offset, final byte[] Destination) {
        byte ThisByte;
        // Walks NumBytes bytes starting at Address. A device byte replaces an image byte only when
        // the image byte is 0xff and the device byte is not, so values already set in the new
        // image are kept; with NumBytes 0, nothing changes.
        while (NumBytes != 0) {
            ThisByte = Destination[(Address + Offset)];
            if (ThisByte == (byte)0xff) {
                ThisByte = Source[Address];
                if (ThisByte != (byte)0xff) {
                    Destination[(Address + Offset)] = Source[Address];
                }
            }
            Address++;
            NumBytes--;
        }
    }

    void copyFlash(int Address, int NumBytes, final byte[] Source, int Offset, final byte[] Destination) {
        // Copies NumBytes device bytes over the image starting at Address+Offset, whatever their
        // values; for example, Address 64 with Offset 256 writes image bytes 320 to 351.
        System.arraycopy(Source, Address, Destination, Address + Offset, NumBytes);
    }

    //Write the safemode firmware
    private void writeSafeModeFirmware(final IProgressContext progress,
            final byte[] i_firmware, int i_size) throws ServiceException {
        // Safe-mode images go to architecture-specific addresses; product types without a branch
        // here are written through the bootloader path instead.
        int archId = m_SystemInfo.getProductType();
        switch (archId) {
        case 9:
            // Type 9 needs exactly 0x10000 bytes; any other length throws before any device
            // access.
            if(i_firmware.length == 0x10000)
            {
                IProgressContext pushContext = progress.pushContext();
                pushContext.setLimitAsPercentage(5.0);
                IFlashService h_FlashService = (IFlashService) getService(IFlashService.class);

                //markbad that area;
                byte[] markBadData = {0};        
                // A single 0 byte is written at 0x200000, without invalidation, before the image;
                // the type 9 application path writes to the same byte.
                h_FlashService.writeFlash(progress, 0x200000, markBadData, false );
                pushContext.setLimitAsPercentage(100.0);
               
                ServiceException exceptionFlag = null;
                for( int iterator = 0 ; iterator < BOOTLOADER_IMAGE_WRITE_ATTEMPT ; iterator++ )
                {
                    try
                    {
                      //Write safe mode image
                      int address = 0x800000;       
                      // The image is written at 0x800000 through the bootloader writer, using the
                      // child context. There are up to three attempts, and each one releases the
                      // boot lock, invalidates, writes and reads back.
                      writeBootloaderFirmwareForAddress( pushContext , address , i_firmware );       
                    }
                    catch( ServiceException exception )
                    {
                        if( iterator == (BOOTLOADER_IMAGE_WRITE_ATTEMPT - 1 ))
                        {
                            exceptionFlag = exception;
                        }
                        continue;
                    }
                    break;
                }
                //Throw only when failed thrice
                if( exceptionFlag != null ) { throw exceptionFlag; } 
                
            }
            else
            {
                throw new ServiceException("HIDServiceExceptionCannotWriteSafemodeFirmware");
            }
            break;
        case 12:
        {

           // Type 12 has no size check here. After the RAM write, it reshapes the image for
           // 64-byte blocks and writes it at 0xFE1000 with up to three attempts.
           IProgressContext localContext = progress.pushContext();
           localContext.setLimitAsPercentage(10.0);            
            IRamService h_RamService = (IRamService) getService(IRamService.class);
            h_RamService.verifyRamWrite(0, 0);
            localContext.setLimitAsPercentage(100.0);
            
            //The safe mode image is written in 64 byte blocks; try the write up to three times
            ServiceException exceptionFlag = null;
            final int attempt = 3;
            
            byte[] firmwareData = fillDataByBlockSize(i_firmware, 64);
            int address = 0xFE1000;
                
            for( int iterator = 0 ; iterator < attempt ; iterator++ )
            {
                try
                {
                   writeBootloaderFirmwareForAddress(progress, address, firmwareData);
                }
                catch( ServiceException exception )
                {
                    //Throw only when failed thrice
                    if( iterator == (attempt - 1 ))
                    {
                        exceptionFlag = exception;
                    }
                    continue;
                }
                break;
            }
                
            //Throw only when failed thrice
            if( exceptionFlag != null ) { throw exceptionFlag; }                   
        }
            break;
        case 14:
        {
           // validate the data to be magic flash (64byte multiples)
            if( i_firmware.length % 64 != 0)
            {
                // Type 14 rejects lengths that are not a multiple of 64 before any device access;
                // for example, 100 bytes throws with 100 in the message.
                String exception = "HIDServiceExceptionInvalidSafemodeFirmwareSize ("
                    + i_firmware.length + ")";
                LOGGER.error(exception);
                throw new ServiceException(exception);
            }
            
            {
                IProgressContext localContext = progress.pushContext();
                localContext.setLimitAsPercentage(10.0);

                IRamService h_RamService = (IRamService) getService(IRamService.class);
                h_RamService.verifyRamWrite(0, 0);
                localContext.setLimitAsPercentage(100.0);
                   
                byte[] firmwareData3 = i_firmware;
                
                try
                {
                    int address = 0xFE1000;
                    // Makes a single attempt at 0xFE1000 with the image as given; a failure is
                    // logged and rethrown.
                    writeBootloaderFirmwareForAddress(progress, address, firmwareData3);
                }
                catch( ServiceException exception )
                {
                    //Exception occured.
                    LOGGER.error(exception);
                    throw exception;
                }
            }
        }
            break;
        default:
         // Other product types, such as 2, 3, 7 or 8, write region 1 exactly like region 0,
         // through the bootloader branches and their addresses.
         writeBootLoaderFirmware(progress , i_firmware , i_size);
            
            break;
        }

    }
    
    //Write the application firmware
    private void writeApplicationFirmware(final IProgressContext progress,
            final byte[] i_firmware, int i_size) throws ServiceException {

        // Each supported branch validates the image with getValidFirmware, so it accepts only the
        // sizes and headers listed there. It then writes at a type-specific start address, with
        // invalidation and read-back.
        IProgressContext pushContext = progress.pushContext();
        pushContext.setLimitAsPercentage(10.0);
        int archId = m_SystemInfo.getProductType();
        switch (archId) {
        // Type 2 writes at 0x04000, with an EEPROM write of 0 to address 0 before the image and a
        // write of 2 after it.
        case 2:
             // validate the data to be a valid firmware
            byte[] firmwareData = getValidFirmware(i_firmware, i_size);
            pushContext.setLimitAsPercentage(21.0);
            IEepromService h_EepromService = (IEepromService) getService(IEepromService.class);
            h_EepromService.verifyEepromWrite(0, 0);
            pushContext.setLimitAsPercentage(99.0);
            writeFirmwareForAddress(pushContext, 0x04000,firmwareData, true);
            pushContext.setLimitAsPercentage(100.0);
            h_EepromService.verifyEepromWrite(0, 2);
            break;
        // Types 3 and 7 write at 0x20000, with a RAM write of 0 to address 0 before and 2 after;
        // the closing write is skipped if the flash write or its verification throws.
        case 3:
        case 7:
             // validate the data to be a valid firmware

            byte[] firmwareData1 = getValidFirmware(i_firmware, i_size);
            pushContext.setLimitAsPercentage(21.0);
            IRamService h_RamService1 = (IRamService) getService(IRamService.class);
           
            h_RamService1.verifyRamWrite(0, 0);
           
            pushContext.setLimitAsPercentage(99.0);
            writeFirmwareForAddress(pushContext, 0x20000, firmwareData1, true);
           
            pushContext.setLimitAsPercentage(100.0);
            h_RamService1.verifyRamWrite(0, 2);
            break;
        // Type 8 follows the same RAM pattern at 0x1D0000.
        case 8:
             // validate the data to be a valid firmware

            byte[] firmwareData2 = getValidFirmware(i_firmware, i_size);
            pushContext.setLimitAsPercentage(21.0);
            IRamService h_RamService2 = (IRamService) getService(IRamService.class);
            h_RamService2.verifyRamWrite(0, 0);
            pushContext.setLimitAsPercentage(99.0);
            writeFirmwareForAddress(pushContext, 0x1D0000, firmwareData2, true);
            pushContext.setLimitAsPercentage(100.0);
            h_RamService2.verifyRamWrite(0, 2);
            break;
        // Type 9 uses a flash byte at 0x200000 instead of RAM: it is set to 0 before the image is
        // written at 0x810000 and to 2 after the image has been verified.
        case 9:
             // validate the data

            byte[] firmwareData3 = getValidFirmware(i_firmware, i_size);
            pushContext.setLimitAsPercentage(21.0);
            
            IFlashService h_FlashService = (IFlashService) getService(IFlashService.class);
            
            //write a 00 to the boot setting while the application is written
            byte[] markBadData = {0};        
            h_FlashService.writeFlash(progress, 0x200000, markBadData, false );
            pushContext.setLimitAsPercentage(99.0);
            
            writeFirmwareForAddress(pushContext, 0x810000 , firmwareData3, true);
            pushContext.setLimitAsPercentage(100.0);            
            //set the boot setting to 2 afterwards
            byte[] restoreBuffer = { 2 };
            h_FlashService.writeFlash( progress , 0x200000 , restoreBuffer , false );           
            break;
        // Type 14 writes at address 0, with RAM writes of 0 before and 2 after.
        case 14:
            {

                // validate the data
                byte[] firmwareData4 = getValidFirmware(i_firmware, i_size);
                pushContext.setLimitAsPercentage(21.0);
                IRamService h_RamService4 = (IRamService) getService(IRamService.class);
                h_RamService4.verifyRamWrite(0, 0);
                pushContext.setLimitAsPercentage(99.0);
                int address = 0x00000;
                writeFirmwareForAddress(pushContext, address, firmwareData4,true);
                pushContext.setLimitAsPercentage(100.0);
                h_RamService4.verifyRamWrite(0, 2);
            }
            break;
        // Type 12 writes at 0x3D0000, with the same RAM writes before and after.
        case 12:
            {

                // validate the data
                byte[] firmwareData5 = getValidFirmware(i_firmware, i_size);
                pushContext.setLimitAsPercentage(21.0);
            
                IRamService h_RamService5 = (IRamService) getService(IRamService.class);
                h_RamService5.verifyRamWrite(0, 0);
                pushContext.setLimitAsPercentage(99.0);
                int address = 0x3D0000;
                writeFirmwareForAddress(pushContext, address, firmwareData5, true);
                pushContext.setLimitAsPercentage(100.0);
                h_RamService5.verifyRamWrite(0, 2);
            }
            break;
        default:
            // Unsupported product types throw with the id in the message, for example "(11)".
            String exception = "HIDServiceExceptionNotSupportedArchitecture ("
                    + archId + ")";
            throw new ServiceException(exception);
        }
       
    }
    
    /**
     * Number of tries for the retry loops that use this constant; some branches use a local 3
     * instead.
     */
    private static final int BOOTLOADER_IMAGE_WRITE_ATTEMPT = 3;
    
    /**
     * Writes an image at i_address after releasing the boot lock and invalidating flash, then
     * reads the same number of bytes back and throws if ByteUtil.compareMemory reports a
     * difference. Every call repeats all of these steps, so each retry releases the lock and
     * invalidates again.
     */
    private void writeBootloaderFirmwareForAddress( final IProgressContext progress , int i_address , final byte[] i_Data ) throws ServiceException
    {    	
    	IFlashService h_FlashService = (IFlashService) getService(IFlashService.class);
        IProgressContext pushContext = progress.pushContext();
        pushContext.setLimitAsPercentage(5.0);
        
        // release the boot lock before writing
        IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);
        architectureService.setBootLock( pushContext , false );
        
        pushContext.setLimitAsPercentage(6.0);   
        
        // Invalidation here runs unconditionally, unlike in writeFirmwareForAddress, where the
        // caller decides.
        h_FlashService.invalidateFlash();

        pushContext.setLimitAsPercentage(50.0);
        h_FlashService.writeFlash( pushContext , i_address , i_Data , true );
        pushContext.setLimitAsPercentage(100.0);
        
        //Verify    
        byte[] rdBuffer = new byte[ i_Data.length ];
        // The read-back covers the whole image, so a write that differs anywhere in it ends in the
        // validation exception.
        h_FlashService.readFlash( pushContext , i_address , rdBuffer );
    
        if(ByteUtil.compareMemory(i_Data, rdBuffer) != 0)
        {
          throw new ServiceException("HIDServiceExceptionBootloaderUpgradeFailInValidation");
        }
    }

    /**
     * Shared write-and-verify step for firmware images: optional invalidation, a write at
     * i_startAddress, a read-back of the same length, and a ServiceException if the bytes differ.
     */
    private void writeFirmwareForAddress( final IProgressContext progress, int i_startAddress ,
                                            final byte[] i_firmware , boolean invalidateFlash)
                                            throws ServiceException
    {    	
      //get the flash service
      IFlashService h_FlashService = (IFlashService) getService(IFlashService.class);

      //get the progress context
      IProgressContext pushContext = progress.pushContext();
      
      // Only the type 9 and type 12 bootloader paths pass false, so their retries do not
      // invalidate; every other caller passes true.
      if( invalidateFlash ) { pushContext.setLimitAsPercentage(5.0); h_FlashService.invalidateFlash(); }        
      
      pushContext.setLimitAsPercentage(50.0);

      //write the firmware to flash
      h_FlashService.writeFlash( pushContext, i_startAddress, i_firmware, true);

      byte[] rdBuffer = new byte[ i_firmware.length ];
      
      pushContext.setLimitAsPercentage(100.0); 
      h_FlashService.readFlash( pushContext , i_startAddress , rdBuffer );
      if(ByteUtil.compareMemory(i_firmware, rdBuffer) != 0)
      {
        throw new ServiceException("HIDServiceExceptionFirmwareUpgradeFailInValidation");
      }
    }

    private byte[] getValidFirmware(final byte[] i_firmware, int i_size)
            throws ServiceException
    {
        // Checks an image against the size or header expected for the current product type and
        // returns a newly formatted buffer, leaving the input unchanged. Any type or size that no
        // branch accepts reaches the throw at the end.
        int archId = m_SystemInfo.getProductType();
        switch (archId) {
        case 2:

               //make sure we have valid configuration data
            if (i_firmware.length == 0x3D80) {
                // now format the data as valid firmware data
                byte[] MagicFW = new byte[i_firmware.length + 2];
                // Type 2 input must be exactly 0x3D80 (15744) bytes. The output is 15746 bytes: 71
                // at index 0, the input at indexes 1 to 15744, and 74 at the last index.
                MagicFW[0] = 71;
                ByteUtil.copyMemoryPortion(MagicFW, 1, i_firmware, 0, i_firmware.length);
                MagicFW[MagicFW.length - 1] = 74;
                return MagicFW;
            }
            break;
        case 3:
        case 7:
             //make sure we have valid configuration data
            if (i_firmware.length == 0x10000) {
                // Types 3 and 7 need exactly 0x10000 bytes. The output keeps that length, drops
                // input bytes 0 to 3, puts the bytes of 0x4748 at indexes 2 and 3, and copies the
                // rest from index 4.
                byte[] MagicFW = new byte[i_firmware.length];
                ByteUtil.copyMemoryPortion(MagicFW, 2, ByteUtil.getBytesFromInt( 0x4748, 2), 0, 2);
                ByteUtil.copyMemoryPortion(MagicFW, 4, i_firmware, 4, i_firmware.length-4);
                
                //really calculate the checksum on the part after checksum.
                int checksum = ByteUtil.calculateWordChecksum(MagicFW, 2, MagicFW.length-2, 0x4321 );
                // The checksum call, given 2, length-2 and 0x4321, runs after the 0x4748 bytes are
                // placed and before bytes 0 and 1 are filled with its result.
                ByteUtil.copyMemoryPortion( MagicFW , 0 , ByteUtil.getBytesFromInt( checksum , 2 ) , 0 , 2 );
                
                return MagicFW;
            }
            break;
        case 8:
            //make sure we have valid configuration data
          if (i_firmware.length == 0x10000) {
           // Types 8 and 9 shift the layout by two: the 0x4748 bytes go at indexes 4 and 5 and the
           // input is copied from index 6, so input bytes 0 to 5 are dropped.
           byte[] MagicFW = new byte[i_firmware.length];
           ByteUtil.copyMemoryPortion(MagicFW, 4, ByteUtil.getBytesFromInt( 0x4748, 2), 0, 2);
           ByteUtil.copyMemoryPortion(MagicFW, 6, i_firmware, 6, i_firmware.length-6);
           //really calculate the checksum on the part after checksum.
           int checksum = ByteUtil.calculateWordChecksum(MagicFW, 2, MagicFW.length-2, 0x4321 );
           // Bytes 2 and 3 are still zero when the checksum is taken, and only afterwards are they
           // filled from 65535; the checksum then goes into bytes 0 and 1.
           ByteUtil.copyMemoryPortion( MagicFW , 2 , ByteUtil.getBytesFromInt( 65535 , 2 ) , 0 , 2 );
           ByteUtil.copyMemoryPortion( MagicFW , 0 , ByteUtil.getBytesFromInt( checksum , 2 ) , 0 , 2 );
           return MagicFW;
           }
            break;
        case 9:
          //make sure we have valid configuration data
          if (i_firmware.length == 0x10000) {
           // Same layout and order of steps as type 8.
           byte[] MagicFW = new byte[i_firmware.length];
           ByteUtil.copyMemoryPortion(MagicFW, 4, ByteUtil.getBytesFromInt( 0x4748, 2), 0, 2);
           ByteUtil.copyMemoryPortion(MagicFW, 6, i_firmware, 6, i_firmware.length-6);
           //really calculate the checksum on the part after checksum.
           int checksum = ByteUtil.calculateWordChecksum(MagicFW, 2, MagicFW.length-2, 0x4321 );
           ByteUtil.copyMemoryPortion( MagicFW , 2 , ByteUtil.getBytesFromInt( 65535 , 2 ) , 0 , 2 );
           ByteUtil.copyMemoryPortion( MagicFW , 0 , ByteUtil.getBytesFromInt( checksum , 2 ) , 0 , 2 );
           return MagicFW;                   
          }
            break;
        case 14:
        case 12:
           // Types 12 and 14 carry an 8-byte header with a 3-byte length at offset 4, and the
           // image must be exactly that length plus 8; for example, a length field of 0x1000 needs
           // a 4104-byte image.
           if( i_firmware.length > 10)
            {
           // 3 byte length field at offset 4
           int length = ByteUtil.getIntFromByteArray( i_firmware , 4 , 3 );
           int offset = 8; // header size
           byte[] MagicFW3;
           if( i_firmware.length == (length + offset ) )
              {
              MagicFW3 = new byte[i_firmware.length];
              // The output keeps input bytes 4 to 7, places the 0x4748 bytes at indexes 8 and 9,
              // and copies the rest from index 10, so input bytes 0 to 3, 8 and 9 are replaced.
              ByteUtil.copyMemoryPortion(MagicFW3, 4, i_firmware, 4, 4);
              ByteUtil.copyMemoryPortion(MagicFW3, 8, ByteUtil.getBytesFromInt( 0x4748, 2), 0, 2); // goes after the header
              ByteUtil.copyMemoryPortion(MagicFW3, 10, i_firmware, 10, i_firmware.length-10);              
              // The checksum is taken from index 4 onward, before bytes 2 and 3 get the 65535
              // filler and before bytes 0 and 1 get the result.
              int checksum3 = ByteUtil.calculateWordChecksum(MagicFW3, 4, MagicFW3.length-4, 0x4321 );
              ByteUtil.copyMemoryPortion( MagicFW3 , 2 , ByteUtil.getBytesFromInt( 65535 , 2 ) , 0 , 2 );
              ByteUtil.copyMemoryPortion( MagicFW3 , 0 , ByteUtil.getBytesFromInt( checksum3 , 2 ) , 0 , 2 );
              return MagicFW3;                     
             }
            }
        // A type 12 or 14 image of 10 bytes or fewer, or one whose length field does not match,
        // falls through here to the throw.
        default:
            break;
        }

        // if the size did not match anything then throw exception
        throw new ServiceException("HIDServiceExceptionInvalidFirmwareFormat");
    }

    public boolean isChecksumRequired() {

        // Reports that this service needs no update checksum.
        return false;
    }
    
    public int calculateUpdateChecksum(final byte[] i_firmware, int initialChecksum, int regionId )
            throws ServiceException {

            // The region id is not used; ByteUtil computes the checksum over the whole array, with
            // initialChecksum passed through.
            return ByteUtil.calculateWordChecksum(
                    i_firmware, initialChecksum);
    }
    /**
     * Nothing is sent when an update finishes; i_validate and regionId have no effect.
     */
    public void finishUpdate(boolean i_validate, int regionId )
            throws ServiceException {}


    /**
     * Verifies the last update operation
     * <p>
     * For region 4 the first 256 bytes (at most) of the user configuration area are read back and compared with
     * i_Data, then the configuration is started.
     *
     * @param progress progress context of the verification
     * @param i_Data the written data to verify
     * @param regionId the updated region
     * @return the invalid section, or <code>null</code> if the data is valid
     */
    public InvalidDataSection verifyUpdate(final IProgressContext progress,
            final byte[] i_Data, int regionId ) {

        // Only region 4 is checked against the device; every other region has its progress marked
        // complete and is reported valid.
        IProgressContext childProgress = progress.pushContext();
        if(regionId == 4)
        {            
            IFlashService flashService = (IFlashService)getService(IFlashService.class);
            IArchitectureService architectureService = (IArchitectureService)getService(IArchitectureService.class);
            
            IProgressContext readProgress = childProgress.pushContext();
    
            final int VerifySize = 256;
            byte [] ReadData;
            // The read length is the smaller of the data length and 256; for example, 100 bytes
            // reads 100 and 4000 bytes reads 256, so bytes past 256 are not compared.
            if(i_Data.length < VerifySize)
            {
                ReadData = new byte [i_Data.length];
            }
            else
            {
                ReadData = new byte [VerifySize];
            }

            LOGGER.info("Verifying the first " + ReadData.length + " bytes of flash");

            {
                // Reads from the user configuration start address at offset 0, which is where
                // writeUpdate puts region 4.
                InvalidDataSection invalidDataSection = verifyUpdateChunk(readProgress, flashService, i_Data, architectureService.getUserConfigurationStartVirtualAddress(), 0, ReadData);                
                if( invalidDataSection != null )
                {
                    // On a mismatch, the configuration is not started and the invalid section goes
                    // back to the caller.
                    return invalidDataSection;
                }
            }

            IArchitectureService archService = (IArchitectureService)getService(IArchitectureService.class);
            if(archService != null)
            {
                //Start the configuration for the user configuration area
                try 
                {
                    // After a matching read-back, configuration 3 with 1 and then 6 with 0 are
                    // started. If the first throws, the second is skipped; either failure is only
                    // logged, and the method still returns null.
                    archService.startConfiguration(3, 1);
                    archService.startConfiguration(6, 0);
                }catch (ServiceException e) {
                    LOGGER.info("Start Configuration : " + e.getMessage());
                }
                
            }            
        }
        else
        {
            childProgress.setLimitAsPercentage(100.0d);
            childProgress.setProgressAsPercentage(100.0d);
        }
        return null;
    }

    /**
     * Reads i_readData.length bytes at startAddress + offset up to three times and compares them
     * with i_Data from offset. It returns null at the first match; otherwise it returns an
     * InvalidDataSection holding the offset and the read buffer.
     */
    private InvalidDataSection verifyUpdateChunk(IProgressContext readProgress, IFlashService flashService, final byte[] i_Data, int startAddress, int offset, byte[] i_readData)
    {
       boolean ReturnValue = false;
       final int Retry = 3;
       
       for (int i = 0; i < Retry; i++)
       {
          try
          {
             readProgress.setLimitAsPercentage(0.0d);
             readProgress.setLimitAsPercentage(95.0d);

             flashService.readFlash(readProgress, startAddress + offset, i_readData);

             readProgress.setLimitAsPercentage(100.0d);
             // A mismatch is retried just like a read failure, and each attempt reads into the
             // same i_readData buffer.
             if (ByteUtil.compareByteArray(i_Data, offset, i_readData, 0, i_readData.length) == 0)
             {
                LOGGER.info("Chunk " + offset + " is valid");
                ReturnValue = true;
                break;
             }
          }
          catch (ServiceException e)
          {
             // Read errors are logged with the attempt index (0 to 2) and the offset, then
             // retried; they are not passed to the caller.
             LOGGER.info("Retry #" + Integer.toString(i) + " at " + Integer.toString(offset));
          }
       }
       
       if (!ReturnValue)
       {
          // The flash section read has failed verification and such the section is marked invalid.
          return new InvalidDataSection( offset, i_readData);
       }
       
       return null;
    }

    /**
     * Reads the region memory from the remote flash
     *
     * @param progress progress context of the read
     * @param regionId to read
     * @return  region bytes
     * @throws ServiceException
     *            if the region is not known for the architecture
     */
    public byte[] readRegion(IProgressContext progress, int regionId)
            throws ServiceException {

        // Size and address both come from the lookups below, so only product type 12 with region 3
        // or 4 can be read; any other combination throws before the buffer is allocated or flash
        // is read.
        IFlashService h_FlashService = (IFlashService) getService(IFlashService.class);
        int hwId = m_SystemInfo.getProductType();
        int fsize = getRegionSize(hwId,regionId);
        
        // Region 4 allocates 3932160 bytes (3840 KiB) in one array and fills it with a single
        // readFlash call.
        byte[] data = new byte[fsize];
        int faddr = getRegionAddress(hwId,regionId);
        h_FlashService.readFlash(progress, faddr, data);
        return data;
    }

    public void writeSingleMemory(IProgressContext progressContext, int address, int data, MemoryType type) throws ServiceException
    {
        // The memory type picks the service: program memory, a single flash byte, or an
        // EEPROM-type write, which uses EEPROM only on product type 2 and RAM on other types. A
        // null type fails every equals test and ends in the throw.
        if (MemoryType.PROGRAM_MEMORY.equals(type))
        {
            IProgramService h_Service = (IProgramService)getService(IProgramService.class);
            h_Service.verifyProgramWrite(address,data);
            progressContext.setProgressAsPercentage(100.0d);
        }
        else if (MemoryType.FLASH_MEMORY.equals(type))
        {
           IFlashService h_Service = (IFlashService)getService(IFlashService.class);
           byte[] byteData = {0};
           // data is cut down to one byte by getByteFromInt, and overwriteFlash gets that one-byte
           // buffer with 0 and 1 as its last two arguments.
           byteData[0] = ByteUtil.getByteFromInt(data);

           h_Service.overwriteFlash(progressContext,address,byteData,0,1);
           progressContext.setProgressAsPercentage(100.0d);
        }
        else if (MemoryType.EEPROM_MEMORY.equals(type))
        {
           int architectureId = m_SystemInfo.getProductType();
           switch (architectureId)
           {
              case 2:
              {
                 IEepromService h_Service = (IEepromService)getService(IEepromService.class);
                 h_Service.verifyEepromWrite(address,data);
                 progressContext.setProgressAsPercentage(100.0d);
              }
              break;
              default:
              {
                 // Every product type other than 2 handles EEPROM-type writes as RAM writes
                 // through verifyRamWrite.
                 IRamService h_Service = (IRamService)getService(IRamService.class);
                 h_Service.verifyRamWrite(address,data);
                 progressContext.setProgressAsPercentage(100.0d);
              }
              break;
           }
        }
        else
        {
            // can not handle memory type
            throw new ServiceException("HIDServiceExceptionInvalidMemoryType");
        }
    }

    /**
     * Gets the milliseconds delay that is required for the device to perform a Reset
     * @param size not used
     * @return int The milliseconds delay that is required for the device to perform a Reset
     */
    public int getRebootDelay(int size)  {
        // The 20000 ms value is used only when no architecture service is found; otherwise the
        // reported seconds are converted to milliseconds, so 45 gives 45000.
        long    resetDelay = 20000L;
        IArchitectureService archService = (IArchitectureService)getService(IArchitectureService.class);
        if (archService != null)
            resetDelay =  archService.getRebootDelaySeconds() * 1000;
        return (int) resetDelay;
    }


    /**
     * Gets the milliseconds time allocated to establish initial communication with a USB device from time it appears
     * @param size not used
     * @return int The milliseconds time allocated to establish initial communication with a USB device from time it appears
     */
    public int getCommunicationConstant(int size)  {
        // 200000 is the fallback when there is no architecture service; the service's value is
        // returned as it is, with no scaling.
        int commTimeConstant = 200000;
        IArchitectureService archService = (IArchitectureService)getService(IArchitectureService.class);
        if(archService != null )
           commTimeConstant = archService.getCommunicationTimeConstant();
        return commTimeConstant;
    }


    /**
     * Does nothing for HidUpdateService
    */
    public void notifyUpgradeOnUnitDisconnected() {

    }
    
    /**
     * Gets the address for a given architecture and region id.
     * 
     * @param hwId
     *          architecture id
     * @param regionId
     *          region id
     * @return region address
     * @throws ServiceException
     */
    private int getRegionAddress(int hwId, int regionId) throws ServiceException {
    
        // -1 marks an unknown combination; only product type 12 has entries, with region 3 at
        // 0x2000 and region 4 at 0x40000.
        int faddr = -1;
        
        switch (hwId) {
           case 12 :
              switch (regionId) {
                 case 3 :
                    faddr = 0x2000; break;              
                 case 4 :
                    faddr = 0x40000; break;
                 default:
                    break;
              }
              break;
           default:
              break;
        }

        if (faddr == -1)
            throw new ServiceException("Unable to get address for architecture " + hwId + " and region " + regionId);        

        return faddr;
    }

    /**
     * Gets the size for a given architecture and region id.
     * 
     * @param hwId
     *          architecture id
     * @param regionId
     *          region id
     * @return region size
     * @throws ServiceException
     */
    private int getRegionSize(int hwId, int regionId) throws ServiceException {
    
        // Laid out like getRegionAddress: region 3 is 120*1024 = 122880 bytes, spanning 0x2000 up
        // to 0x20000, and region 4 is 3932160 bytes, spanning 0x40000 up to 0x400000; -1 means
        // unknown.
        int fsize = -1;
        
        switch (hwId) {
           case 12 :
              switch (regionId) {
                 case 3 :
                    fsize=120*1024; break;  
                 
                 case 4 :
                    fsize = 3932160; break;
                 default:
                    break;
              }
              break;
           default:
              break;
        }

        if (fsize == -1)
            throw new ServiceException("Unable to get size for architecture " + hwId + " and region " + regionId);        

        return fsize;
    }

   /**
    * Not implemented for this service.
    */
   public String readRFConfigurationData(Unit i_unit) throws ServiceException {
      // Returns METHOD_NOT_IMPLEMENTED without contacting the unit.
      return METHOD_NOT_IMPLEMENTED;
   }

    /**
     * Does nothing for this service.
     * @param i_unit The unit being Updated.
     */
   public void finalizeUpdateOperation(Unit i_unit) throws ServiceException {
   }
}
