/*
 * Sets up a HID remote unit. It first checks the primary and secondary skins against the known
 * device families, then wraps the USB channel in a HID channel and gives the unit a new
 * ServiceManager. It registers a first group of services (system, diagnostic, remote API) so that
 * the unit service can be initialized and the device's SystemInfo read. That SystemInfo then picks
 * the flash memory and supplies the product type for the remaining services. All services share
 * the one HID channel, and initialize reports the outcome as a boolean instead of throwing.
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
import com.garnelix.harmony.hid.services.remoteapi.RemoteAPIServiceProxy;
import com.garnelix.harmony.hid.services.statevariable.StateVariableHidService;
import com.garnelix.harmony.hid.services.system.SystemHidService;
import com.garnelix.harmony.hid.services.time.TimeHidService;
import com.garnelix.harmony.hid.services.update.UpdateHidService;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 *         Factory implementation for initializing a HID Unit
 */
public class HidUnitFactoryImp implements IHidUnitFactory {
	private static final Logger g_logger = Logger.getLogger(HidUnitFactoryImp.class);

	public HidUnitFactoryImp()
	{

	}

	/**
	 * Returns true only when the skin checks pass and every service is built. A false return after
	 * the ServiceManager is set leaves the unit holding a partly filled manager.
	 */
	public boolean initialize(final Unit unit, final IUsbDevice usbDevice, final IUsbDeviceCommunicationChannel channel, RemoteSkin primarySkin, RemoteSkin secondarySkin) {
	    g_logger.debug("Enter HidUnitFactoryImp.initialize()");
		int skinId = unit.getSkinId();
		boolean found = false;			
		boolean foundApriori = false;
		
		// A secondary skin outside the Intrigue set must already be known here. The secondary skin
		// is tried first, then the primary. foundApriori records that this check ran, so it is not
		// repeated after SystemInfo is read.
		if (!DeviceProperties.getIntrigueSkins().contains(secondarySkin)) {		
			 found = GeneralUnitFactory.foundSkinId(secondarySkin);
			 foundApriori = true;
			 if (!found) {
				 found = GeneralUnitFactory.foundSkinId(primarySkin);
				 if (!found) {
					 return false;
				 } 
			 }
		}
		
		 
		// Rejects the unit unless the primary skin is Espresso, Mocha or Gin, or the secondary
		// skin is one of those or Intrigue. A primary Intrigue skin on its own does not pass.
		if (!DeviceProperties.getEspressoSkins().contains(primarySkin) &&
			!DeviceProperties.getMochaSkins().contains(primarySkin) &&
			!DeviceProperties.getGinSkins().contains(primarySkin) &&
			!DeviceProperties.getIntrigueSkins().contains(secondarySkin) &&
		    !DeviceProperties.getEspressoSkins().contains(secondarySkin) &&
		    !DeviceProperties.getMochaSkins().contains(secondarySkin) &&
			!DeviceProperties.getGinSkins().contains(secondarySkin)) {
			return false;
		}
		
		// A nonzero skin id on the unit requires the primary skin itself to be known, and it also
		// skips the later check. For example, an Intrigue secondary with skinId 0 reaches the
		// services with foundApriori still false.
		if (skinId != 0) {
			 found = false;
			 foundApriori = true;
			 found = GeneralUnitFactory.foundSkinId(primarySkin);
			 if (!found) {
				 return false;
			 }
		} 
		

        g_logger.debug("Stating initialize services...");

		final HIDUsbDeviceCommunicationChannel newHIDChannel = new HIDUsbDeviceCommunicationChannel(channel);

		final ServiceManager serviceManager = new ServiceManager();
		unit.setServiceManager(serviceManager);

		// RAM reads in the diagnostic service are turned on when either skin is a Gin skin.
		boolean enableReadFromRam = DeviceProperties.getGinSkins().contains(primarySkin) || DeviceProperties.getGinSkins().contains(secondarySkin);
		
		final SystemHidService newSystemHIDService = new SystemHidService(newHIDChannel);
		final DiagnosticHidService  newDiagnosticHIDService = new DiagnosticHidService(newHIDChannel, enableReadFromRam);
		// Only these three services are registered before initializeUnitService runs. The rest
		// need SystemInfo, which is read only after that call succeeds.
		serviceManager.registerService(newSystemHIDService);
		serviceManager.registerService(newDiagnosticHIDService);
		serviceManager.registerService(new RemoteAPIServiceProxy(newHIDChannel));


		if (GeneralUnitFactory.initializeUnitService(serviceManager)) {
			try {
				final SystemInfo systemInfo = unit.getSystemInfo();
				// The skin reported by the device replaces the primary skin that was passed in.
				// Both the deferred check below and the family log at the end use this
				// device-reported value.
				skinId = systemInfo.getSkin();		
				primarySkin = new RemoteSkin(skinId);
				
				if (!foundApriori) {
					found = GeneralUnitFactory.foundSkinId(secondarySkin);
					 if (!found) {
						 found = GeneralUnitFactory.foundSkinId(primarySkin);
						 if (!found) {
							 return false;
						 } 
					 }
				}

				// The flash memory is chosen from SystemInfo and shared by the architecture,
				// external memory reader and flash services.
				final FlashMemoryFactory flashMemoryFactory = new FlashMemoryFactory();
				final IFlashMemory flashMemory = flashMemoryFactory.createFlashMemory(systemInfo);

				final TimeHidService newTimeHidService = new TimeHidService(newHIDChannel, systemInfo);
				final UpdateHidService newUpdateHidService = new UpdateHidService(newHIDChannel, systemInfo);

				final LearnIrHidServiceSender newLearnIrHidSenderSerive = new LearnIrHidServiceSender(newHIDChannel, systemInfo.getProductType());
				final ArchitectureHidService newArchitectureHidService = new ArchitectureHidService(newHIDChannel, systemInfo.getProductType(), flashMemory);

				final StateVariableHidService newStateVariableHidService = new StateVariableHidService(newHIDChannel, systemInfo.getProductType());

				serviceManager.registerService(newTimeHidService);
				serviceManager.registerService(newUpdateHidService);	
				serviceManager.registerService(newLearnIrHidSenderSerive);
				serviceManager.registerService(newArchitectureHidService);
				serviceManager.registerService(newStateVariableHidService);
				serviceManager.registerService(new UploadUpdateXMLService());

				// The composite groups the HID services with memory services for external memory,
				// flash, EEPROM, program and RAM, which are not registered with the
				// ServiceManager. UploadUpdateXMLService and the remote API proxy are not added to
				// it.
				final CompositeService compositeService = new CompositeService();
				compositeService.registerService(newSystemHIDService);
				compositeService.registerService(newDiagnosticHIDService);
				compositeService.registerService(newTimeHidService);			
				compositeService.registerService(newUpdateHidService);
				compositeService.registerService(newLearnIrHidSenderSerive);
				compositeService.registerService(newArchitectureHidService);
				compositeService.registerService(newStateVariableHidService);
				
				compositeService.registerService(new ExternalMemoryReaderHidService(newHIDChannel, flashMemory));
				compositeService.registerService(new FlashHIDService(newHIDChannel, flashMemory));

				compositeService.registerService(new EepromHidService(newHIDChannel));
				compositeService.registerService(new ProgramHidService(newHIDChannel));
				compositeService.registerService(new RamHidService(newHIDChannel));

			} catch (ServiceException e) {
				// Any ServiceException raised while reading SystemInfo or building services is
				// logged and ends initialization with false.
				g_logger.error(e);
				return false;
			}

			// Espresso is tested before Mocha. Every other family, including Gin and Intrigue, is
			// logged as the 6xx/7xx series.
			if (g_logger.isEnabledFor(Priority.INFO)) {
				if(DeviceProperties.getEspressoSkins().contains(primarySkin) || DeviceProperties.getEspressoSkins().contains(secondarySkin))
					g_logger.info("Espressso was found yet.");
				else if (DeviceProperties.getMochaSkins().contains(primarySkin) || DeviceProperties.getMochaSkins().contains(secondarySkin))
					g_logger.info("Mocha was was found yet.");
				else
					g_logger.info("Harmony 6xx/7xx series was found yet.");
			}

			return true;
		} // if
		else {
		    // initializeUnitService returned false, so SystemInfo is never read and only the first
		    // three services remain registered.
		    g_logger.error("The device is not ready");
		}	

		return false;

	}


} // class HidUnitFactoryImp
