/*
 * Decides from the unit's skins whether a connected HID remote is one this factory handles and, if
 * so, builds its services. Skins are checked before any device traffic and again after the device
 * reports its own skin, though the second check is skipped once an earlier one has passed. A fresh
 * ServiceManager set on the unit first holds only the system and diagnostic services, which must
 * initialize before SystemInfo is read and the remaining services, all sharing one wrapped HID
 * channel, are created. Any failed check or ServiceException returns false instead of throwing.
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

/**
 * Sets up the services of units with a HID interface.
 */
public class HidUnitFactoryImp
    implements IHidUnitFactory
{
    private static final Logger g_logger = Logger.getLogger(HidUnitFactoryImp.class);

    /**
     * {@inheritDoc}
     * @see com.garnelix.harmony.common.unit.IHidUnitFactory#initialize(Unit, IUsbDevice, IUsbDeviceCommunicationChannel, RemoteSkin, RemoteSkin)
     */
    public boolean initialize(final Unit i_Unit, final IUsbDevice i_UsbDevice,
        final IUsbDeviceCommunicationChannel i_CommChannel, RemoteSkin i_NewSkinOfDevice,
        final RemoteSkin i_ActualSkinOfDevice)
    {
        // Set once a skin check passes before the device is queried, so the check after reading
        // SystemInfo is skipped; it stays false only when the actual skin is an Intrigue skin and
        // the stored skin id is 0.
        boolean isDetectedUnit = false;
        // whether the skin id has already been checked
        int i_SkinId = i_Unit.getSkinId();
        // validate the skin id that is stored.
        if (!DeviceProperties.getIntrigueSkins().contains(i_ActualSkinOfDevice))
        {
            // A non-Intrigue actual skin is accepted here if either the actual or the new skin
            // passes foundSkinId, so an unknown actual skin with a known new skin still continues.
            isDetectedUnit = true;
            //check the actual skin id first.
            if (!GeneralUnitFactory.foundSkinId(i_ActualSkinOfDevice))
            {
                //then check the new skin id.
                if (!GeneralUnitFactory.foundSkinId(i_NewSkinOfDevice))
                {
                    // Neither skin is known, so the unit is rejected before any service manager is
                    // created or any data is sent.
                    return false;
                }
            }
        }
        //make sure that we are working with this hardware.
        if (  DeviceProperties.getEspressoSkins().contains(i_NewSkinOfDevice)
            ||DeviceProperties.getMochaSkins().contains(i_NewSkinOfDevice)
            ||DeviceProperties.getIntrigueSkins().contains(i_ActualSkinOfDevice)
            ||DeviceProperties.getEspressoSkins().contains(i_ActualSkinOfDevice)
            ||DeviceProperties.getMochaSkins().contains(i_ActualSkinOfDevice))
        {
            //a stored skin id must be known.
            if (i_SkinId != 0)
            {
                // With a nonzero stored skin id, the new skin alone must pass foundSkinId, even if
                // the actual skin already passed above.
                isDetectedUnit = true;
                if (!GeneralUnitFactory.foundSkinId(i_NewSkinOfDevice))
                {
                    return false;
                }
            }
        }
        else
        {
            // Skins outside the Espresso, Mocha and Intrigue families are not handled by this
            // factory.
            return false;
        }
        //wrap the communication channel for HID communication.
        HIDUsbDeviceCommunicationChannel conversionChannel = new HIDUsbDeviceCommunicationChannel(i_CommChannel);

        //create the service manager for this unit.
        ServiceManager newServiceManager = new ServiceManager();
        // Set before any service runs, so a rejection after this point leaves the unit holding
        // this manager with whatever services were registered so far.
        i_Unit.setServiceManager(newServiceManager);
        //we need to make sure to get the basic information block.
        SystemHidService sys = new SystemHidService(conversionChannel);
        DiagnosticHidService diag = new DiagnosticHidService(conversionChannel);
        newServiceManager.registerService(sys);
        newServiceManager.registerService(diag);
        // Only the system and diagnostic services exist here; if their initialization fails the
        // device is treated as not ready and no other services are created.
        if (!GeneralUnitFactory.initializeUnitService(newServiceManager))
        {
            g_logger.error("The device is not ready");
            return false;
        }

        try
        {
            //read the skin id reported by the device.
            SystemInfo info = i_Unit.getSystemInfo();
            // The device-reported skin and product type overwrite the unit's stored values; the
            // product type is later passed to the learn-IR, architecture and state variable
            // services.
            i_SkinId = info.getSkin();
            i_Unit.setSkinId(i_SkinId);
            i_Unit.setArchitectureId(info.getProductType());

            // From here the new skin is the one the device reported, so the later skin check and
            // the log message use it rather than the caller's argument.
            i_NewSkinOfDevice = new RemoteSkin(i_SkinId);

            //if the skin id has not been checked yet, check it now.
            if (!isDetectedUnit)
            {
                //check the actual skin id first.
                if (!GeneralUnitFactory.foundSkinId(i_ActualSkinOfDevice))
                {
                    //then check the skin id reported by the device.
                    if (!GeneralUnitFactory.foundSkinId(i_NewSkinOfDevice))
                    {
                        // Reached only for an Intrigue actual skin with stored skin id 0, when
                        // neither the actual skin nor the device-reported skin passes foundSkinId.
                        return false;
                    }
                }
            }

            FlashMemoryFactory memoryFactory = new FlashMemoryFactory();
            // The flash memory model is chosen from the SystemInfo and is used only by the
            // FlashHIDService below.
            IFlashMemory flashMemory = memoryFactory.createFlashMemory(info);
            //now make the rest of the services.
            TimeHidService time = new TimeHidService(conversionChannel, info);
            UpdateHidService update = new UpdateHidService(conversionChannel, info);
            LearnIrHidServiceSender learnIRService =
                new LearnIrHidServiceSender(conversionChannel, info.getProductType());
            ArchitectureHidService archHIDService = new ArchitectureHidService(conversionChannel, info.getProductType());
            StateVariableHidService stateHIDService =
                new StateVariableHidService(conversionChannel, info.getProductType());
            // The manager gets the time, update, learn-IR, architecture and state variable
            // services plus the XML upload service; the memory and flash services go only into the
            // composite service below.
            newServiceManager.registerService(time);
            newServiceManager.registerService(update);
            newServiceManager.registerService(learnIRService);
            newServiceManager.registerService(archHIDService);
            newServiceManager.registerService(stateHIDService);
            newServiceManager.registerService(new UploadUpdateXMLService());
            // Holds the system and diagnostic services again together with every HID service
            // created here, all using the same conversion channel.
            CompositeService newService = new CompositeService();
            newService.registerService(sys);
            newService.registerService(diag);
            newService.registerService(time);
            newService.registerService(update);
            newService.registerService(learnIRService);
            newService.registerService(archHIDService);
            newService.registerService(stateHIDService);
            newService.registerService(new ExternalMemoryReaderHidService(conversionChannel));
            newService.registerService(new FlashHIDService(conversionChannel, flashMemory));
            newService.registerService(new EepromHidService(conversionChannel));
            newService.registerService(new ProgramHidService(conversionChannel));
            newService.registerService(new RamHidService(conversionChannel));
        } catch (ServiceException e)
        {
            // A ServiceException while reading SystemInfo or creating services rejects the unit,
            // and the manager stays set on the unit with the services registered so far.
            g_logger.error(e);
            return false;
        }
        // Espresso is tested before Mocha, and any other accepted skin, including the Intrigue
        // case, is reported as the 6xx/7xx series.
        if (g_logger.isEnabledFor(Priority.INFO))
        {
            if (DeviceProperties.getEspressoSkins().contains(i_NewSkinOfDevice) || DeviceProperties.getEspressoSkins().contains(i_ActualSkinOfDevice))
            {
            	g_logger.info("Espressso was found yet.");
            }
            else if (DeviceProperties.getMochaSkins().contains(i_NewSkinOfDevice) || DeviceProperties.getMochaSkins().contains(i_ActualSkinOfDevice))
            {
            	g_logger.info("Mocha was was found yet.");
            }
            else
            {
                g_logger.info("Harmony 6xx/7xx series was found yet.");
            }
        }

        //return ok!
        return true;

    }

}
