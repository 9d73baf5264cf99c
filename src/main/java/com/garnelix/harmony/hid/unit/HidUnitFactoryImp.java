/*
 * Admits a unit only when its skins belong to the HID families, then attaches a new service
 * manager to the unit and builds the HID services on one shared communication channel. A system
 * and a diagnostic service come first, so that GeneralUnitFactory can confirm the device is ready.
 * Then the device's system info replaces the unit's skin and architecture id and may trigger a
 * final skin check. The remaining services are built from that info and registered in the manager
 * and in a composite service, and any failed step makes initialize return false.
 */
package com.garnelix.harmony.hid.unit;

import com.garnelix.harmony.common.device.protocol.hid.HIDUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.web.UploadUpdateXMLService;
import com.garnelix.harmony.common.remotedevice.DeviceProperties;
import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.CompositeService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.GeneralUnitFactory;
import com.garnelix.harmony.common.unit.IHidUnitFactory;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.hid.core.flash.FlashMemoryFactory;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.services.architecture.ArchitectureHidService;
import com.garnelix.harmony.hid.services.core.architecture.ExternalMemoryReaderHidService;
import com.garnelix.harmony.hid.services.core.flash.FlashHIDService;
import com.garnelix.harmony.hid.services.core.memory.EepromHidService;
import com.garnelix.harmony.hid.services.core.memory.ProgramHidService;
import com.garnelix.harmony.hid.services.core.memory.RamHidService;
import com.garnelix.harmony.hid.services.diagnostic.DiagnosticHidService;
import com.garnelix.harmony.hid.services.learnir.LearnIrHidServiceSender;
import com.garnelix.harmony.hid.services.statevariable.StateVariableHidService;
import com.garnelix.harmony.hid.services.system.SystemHidService;
import com.garnelix.harmony.hid.services.time.TimeHidService;
import com.garnelix.harmony.hid.services.update.UpdateHidService;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class HidUnitFactoryImp implements IHidUnitFactory {

    private static final Logger g_logger = Logger.getLogger(HidUnitFactoryImp.class);

    public HidUnitFactoryImp() {
    }

    /**
     * Returns true only when every skin check passes, the device reports ready and the system info
     * is read without a ServiceException; each failure returns false rather than throwing.
     * i_libusbSkin is replaced partway through, so later uses of it see the skin reported by the
     * device.
     */
    public boolean initialize(Unit i_unit, IUsbDevice i_usbDevice, IUsbDeviceCommunicationChannel i_usbDeviceChannel, RemoteSkin i_libusbSkin, RemoteSkin i_unitSkin0) {
        g_logger.debug("Enter HidUnitFactoryImp.initialize()");

        // A nonzero skin id already set on the unit triggers the libusb skin lookup below; zero
        // skips it.
        int unitSkin = i_unit.getSkinId();

        // Check first if the found skins are correct for HID
        boolean testForDirectSkin = false;
        // Intrigue skins skip this lookup. Any other skin0 needs skin0 or else the libusb skin to
        // be found by GeneralUnitFactory, and the family filter that follows must still match,
        // either the libusb skin as Espresso, Mocha or Gin or skin0 in any of the four families.
        // testForDirectSkin records that a direct lookup ran.
        if (!DeviceProperties.getIntrigueSkins().contains(i_unitSkin0)) {
            testForDirectSkin = true;
            boolean found = GeneralUnitFactory.foundSkinId(i_unitSkin0);
            if (!found) {
                found = GeneralUnitFactory.foundSkinId(i_libusbSkin);
                if (!found) {

                    // did not find the skin we wanted
                    return false;
                }
            }
        }

        // Only the HID skins are handled here
        if (!DeviceProperties.getEspressoSkins().contains(i_libusbSkin)
                        && !DeviceProperties.getMochaSkins().contains(i_libusbSkin)
                        && !DeviceProperties.getGinSkins().contains(i_libusbSkin)

                        && !DeviceProperties.getIntrigueSkins().contains(i_unitSkin0)
                        && !DeviceProperties.getEspressoSkins().contains(i_unitSkin0)
                        && !DeviceProperties.getMochaSkins().contains(i_unitSkin0)
                        && !DeviceProperties.getGinSkins().contains(i_unitSkin0)
        ) {

            // did not find the skin we wanted
            return false;
        }

        boolean foundSkin = false;
        // For example, a unit already carrying skin id 5 must have its libusb skin found, whatever
        // the outcome of the check above.
        if (0 != unitSkin) {
            testForDirectSkin = true;
            foundSkin = GeneralUnitFactory.foundSkinId(i_libusbSkin);
            if (!foundSkin) {

                // did not find the skin we wanted
                return false;
            }
        }

        g_logger.debug("Stating initialize services...");
        HIDUsbDeviceCommunicationChannel hidUsbDeviceChannel = new HIDUsbDeviceCommunicationChannel(i_usbDeviceChannel);

        // Now register the HID Services
        ServiceManager unitServiceManager = new ServiceManager();
        i_unit.setServiceManager(unitServiceManager);

        // A Gin skin on either input makes the diagnostic service ping the device through EEPROM.
        boolean useEepromToPingTheDevice = DeviceProperties.getGinSkins().contains(i_libusbSkin) || DeviceProperties.getGinSkins().contains(i_unitSkin0);
        SystemHidService systemHidService = new SystemHidService(hidUsbDeviceChannel);
        DiagnosticHidService diagnosticHidService = new DiagnosticHidService(hidUsbDeviceChannel, useEepromToPingTheDevice);

        // At this point the manager holds only these two services when it is passed to
        // GeneralUnitFactory.initializeUnitService for the readiness check.
        unitServiceManager.registerService(systemHidService);
        unitServiceManager.registerService(diagnosticHidService);

        // pass the system and diagnostics service to the generic service manager to make sure the device is ready
        if (GeneralUnitFactory.initializeUnitService(unitServiceManager) == false) {
            g_logger.error("The device is not ready");
            return false; // can't get going, device is not ready
        }

        // The device is alive; read its system info
        try {
            // Skin and product type read from the device overwrite the skin id and architecture id
            // the unit had before.
            SystemInfo systemInfo = i_unit.getSystemInfo();
            unitSkin = systemInfo.getSkin();
            i_unit.setSkinId(unitSkin);
            i_unit.setArchitectureId(systemInfo.getProductType());

            // verify the new data
            i_libusbSkin = new RemoteSkin(unitSkin);
            // Runs only when neither direct check above ran, that is when skin0 is an Intrigue
            // skin and the unit's skin id was 0. Then skin0 or the device-reported skin must be
            // found.
            if (!testForDirectSkin) {
                foundSkin = GeneralUnitFactory.foundSkinId(i_unitSkin0);
                if (!foundSkin) {
                    foundSkin = GeneralUnitFactory.foundSkinId(i_libusbSkin);
                    if (!foundSkin) {
                        return false;
                    }
                }
            }

            // Create the flash memory object once we get the system info
            FlashMemoryFactory flashMemoryFactory = new FlashMemoryFactory();
            // The architecture, external-memory reader and flash services all share this one flash
            // memory object.
            IFlashMemory flashMemory = flashMemoryFactory.createFlashMemory(systemInfo);

            // On each call TimeHidService reads the firmware type and product type from this
            // systemInfo. It also asks getService for the state variable and architecture
            // services, both registered below.
            TimeHidService timeHidService = new TimeHidService(hidUsbDeviceChannel, systemInfo);
            UpdateHidService updateHidService = new UpdateHidService(hidUsbDeviceChannel, systemInfo);
            LearnIrHidServiceSender learnIrHidServiceSender = new LearnIrHidServiceSender(hidUsbDeviceChannel, systemInfo.getProductType());
            ArchitectureHidService architectureService = new ArchitectureHidService(hidUsbDeviceChannel, systemInfo.getProductType(), flashMemory);
            StateVariableHidService stateVariableService = new StateVariableHidService(hidUsbDeviceChannel, systemInfo.getProductType());

            unitServiceManager.registerService(timeHidService);
            unitServiceManager.registerService(updateHidService);
            unitServiceManager.registerService(learnIrHidServiceSender);
            unitServiceManager.registerService(architectureService);
            unitServiceManager.registerService(stateVariableService);
            // UploadUpdateXMLService goes only into the manager, and the memory services further
            // down go only into the composite; the others are registered in both.
            unitServiceManager.registerService(new UploadUpdateXMLService());

            // Register the composite service; which is combination of other services
            CompositeService compositeService = new CompositeService();
            compositeService.registerService(systemHidService);
            compositeService.registerService(diagnosticHidService);
            compositeService.registerService(timeHidService);
            compositeService.registerService(updateHidService);
            compositeService.registerService(learnIrHidServiceSender);
            compositeService.registerService(architectureService);
            compositeService.registerService(stateVariableService);
            compositeService.registerService(new ExternalMemoryReaderHidService(hidUsbDeviceChannel, flashMemory));
            compositeService.registerService(new FlashHIDService(hidUsbDeviceChannel, flashMemory));
            compositeService.registerService(new EepromHidService(hidUsbDeviceChannel));
            compositeService.registerService(new ProgramHidService(hidUsbDeviceChannel));
            compositeService.registerService(new RamHidService(hidUsbDeviceChannel));
        }
        catch (ServiceException se) {
            // Services registered before the exception stay in the manager already attached to the
            // unit when false is returned here.
            g_logger.error(se);
            return false;
        }

        // The branch only logs. The family test checks the device-reported skin first and then
        // skin0, and any skin that is neither Espresso nor Mocha is logged as the 6xx/7xx series.
        if (g_logger.isEnabledFor(Priority.INFO)) {
            if (DeviceProperties.getEspressoSkins().contains(i_libusbSkin) || DeviceProperties.getEspressoSkins().contains(i_unitSkin0)) {
                g_logger.info("Espressso was found yet.");
            }
            else if (DeviceProperties.getMochaSkins().contains(i_libusbSkin) || DeviceProperties.getMochaSkins().contains(i_unitSkin0)) {
                g_logger.info("Mocha was was found yet.");
            }
            else {
                g_logger.info("Harmony 6xx/7xx series was found yet.");
            }
        }
        return true;
    }
}
