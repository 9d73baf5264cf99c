/*
 * Builds the service stack for a Unit, either from a serial port or from a USB channel, and
 * returns false when the device cannot be set up. On the serial path a Z-Wave RS232 sender is
 * wrapped in UdpTcpZwave, then UdpTcpProcessor, then ServiceTcpManager, and a PC control action
 * service is registered on it. On the USB path the skins pick one of three device families,
 * Cappuccino, Whisky or Sugar. A processor is then built over the USB channel, and service proxies
 * addressed to the device's node are registered. The Sugar family reuses the serial-style Z-Wave
 * stack by tunnelling it through a Z-Wave proxy.
 */
package com.garnelix.harmony.cappuccino.unit;

import com.garnelix.harmony.cappuccino.services.ServiceTcpManager;
import com.garnelix.harmony.cappuccino.services.devicecontrolleraction.DeviceControllerActionServiceTcpAdapter;
import com.garnelix.harmony.cappuccino.services.diagnostic.DiagnosticServiceProxy;
import com.garnelix.harmony.cappuccino.services.learnir.LearnIrServiceProxy;
import com.garnelix.harmony.cappuccino.services.remoteapi.RemoteAPIServiceProxy;
import com.garnelix.harmony.cappuccino.services.system.SystemServiceProxy;
import com.garnelix.harmony.cappuccino.services.time.TimeServiceProxy;
import com.garnelix.harmony.cappuccino.services.update.UpdateServiceProxy;
import com.garnelix.harmony.cappuccino.services.zwave.ZwaveModuleServiceProxy;
import com.garnelix.harmony.cappuccino.services.zwave.ZwaveServiceModule;
import com.garnelix.harmony.common.device.protocol.tcp.SimpleUdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.device.protocol.tcp.zwave.UdpTcpZwave;
import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;
import com.garnelix.harmony.common.device.protocol.zwave.rs232.ZwaveRs232Module;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.web.UploadUpdateXMLService;
import com.garnelix.harmony.common.pccontrol.PcConfig;
import com.garnelix.harmony.common.remotedevice.DeviceProperties;
import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.GeneralUnitFactory;
import com.garnelix.harmony.common.unit.IHidUnitFactory;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.UnitType;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.NumberToken;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;

public class CappuccinoUnitFactory implements IHidUnitFactory 
{
	
	/**
	 * Single logger shared by both initialize overloads.
	 */
	private static final Logger	g_logger = Logger.getLogger(CappuccinoUnitFactory.class);

	/**
	 * Intitalize a harmony remote that is connected to a computer through eserial port
	 */
	public boolean initialize(Unit unit, SerialPort commPort)
	{
		g_logger.info("This is Device for Comm port.");
		// Created outside the try block so the catch can still call finishTalkingToModule on it.
		IZwaveModuleSender zwaveModuleSender = new ZwaveRs232Module(commPort);

		try {
			// The token is the node id read from the module's memory; if that read throws, the
			// unit is left without a service manager and the method returns false.
			unit.setToken(new NumberToken(zwaveModuleSender.memoryGetId().getNodeId()));
			UdpTcpZwave udpTcpZwave = new UdpTcpZwave(zwaveModuleSender);
			UdpTcpProcessor udpTcpProcessor = new UdpTcpProcessor(udpTcpZwave);
			// The same processor instance feeds both this manager and the PC control service, so
			// they share one channel to the module.
			ServiceTcpManager zwaveServiceManager = new ServiceTcpManager(udpTcpProcessor);
			unit.setServiceManager(zwaveServiceManager);
			
			g_logger.info("This is z-wave port connected to serial port.");

			DeviceControllerActionServiceTcpAdapter pcControlService = new DeviceControllerActionServiceTcpAdapter(udpTcpProcessor);
			PcConfig config = PcConfig.createPcConfig();
			// The service is initialised with a fresh PcConfig before it is registered.
			pcControlService.initialise(config);
			zwaveServiceManager.registerService(pcControlService);
		} catch (IZwaveModuleSender.ZwaveModuleException e) {
			g_logger.info("ZwaveModuleException");
			// Releases the module on any ZwaveModuleException, whether it came from the id read or
			// from building the stack.
			zwaveModuleSender.finishTalkingToModule();
			return false;
		}
		return true;
	}

	/**
	 * Intitalize a harmony remote that is connected to a computer using a USB
	 * 
	 * @param unit
	 *            The unit to be initliaze
	 * @param deviceData
	 *            The USB data of the harmony remote
	 * @param commChannel
	 *            The USB communication channel of the device
	 * @return true if the harmony remote was found and initliazed
	 */
	public boolean initialize(Unit unit, IUsbDevice deviceData,IUsbDeviceCommunicationChannel commChannel, RemoteSkin remoteSkin, RemoteSkin interfaceId)
	{
		// interfaceId is tried first, and remoteSkin only when interfaceId is not found; if
		// neither is found the method returns false.
		boolean deviceFound = GeneralUnitFactory.foundSkinId(interfaceId);
		if (!deviceFound) {
			deviceFound = GeneralUnitFactory.foundSkinId(remoteSkin);
			if (!deviceFound) {
				return false;
			}
		}
		// A match by either skin in any of the three families is enough; a skin found by
		// foundSkinId but in none of these sets falls through to return false.
		if (DeviceProperties.getCappuccinoSkins().contains(remoteSkin)||
				DeviceProperties.getWhiskySkins().contains(remoteSkin)||
				DeviceProperties.getSugarSkins().contains(remoteSkin)||
				DeviceProperties.getCappuccinoSkins().contains(interfaceId)||
				DeviceProperties.getWhiskySkins().contains(interfaceId)||
				DeviceProperties.getSugarSkins().contains(interfaceId)) {
			UdpTcpUsbDeviceCommunicationChannel udpUsbDeviceAdapter =  new UdpTcpUsbDeviceCommunicationChannel(commChannel); 
			UdpTcpProcessor udpTcpProcessor = new UdpTcpProcessor(udpUsbDeviceAdapter);
			// Every proxy below is addressed to this node, numbered from the USB channel's token.
			SimpleUdpTcpNode deviceUdpNode = new SimpleUdpTcpNode(commChannel.getToken().getNumber());
			ServiceTcpManager serviceManager = new ServiceTcpManager(udpTcpProcessor);
			// The unit gets this manager before any service is registered, so it is set even on
			// the paths that later return false.
			unit.setServiceManager(serviceManager);
			// Cappuccino is tested first, so a mixed pair such as a Whisky remoteSkin with a
			// Cappuccino interfaceId takes this branch.
			if (DeviceProperties.getCappuccinoSkins().contains(remoteSkin)||DeviceProperties.getCappuccinoSkins().contains(interfaceId)) {
				g_logger.info("This is Cappuccino.");
				unit.setUnitType(UnitType.REMOTE);
				SystemServiceProxy systemInfoService = new SystemServiceProxy(deviceUdpNode, udpTcpProcessor);
				serviceManager.registerService(systemInfoService);
				serviceManager.registerService(new DiagnosticServiceProxy(deviceUdpNode, udpTcpProcessor));
				serviceManager.registerService(new RemoteAPIServiceProxy(deviceUdpNode, udpTcpProcessor));
				// Only the system, diagnostic and remote API proxies exist when readiness is
				// checked; the rest are added afterwards.
				boolean isReady = GeneralUnitFactory.initializeUnitService(serviceManager);
				boolean modulesFound = false;
				if (!isReady) {
					g_logger.error("The device is not ready");
					return false;
				}
				try {
					SystemInfo systemInfo = unit.getSystemInfo();
					// Memory manufacturer and device are set on systemInfo before it is handed to
					// UpdateServiceProxy.
					systemInfo.setMemoryManufacturer(1);
					systemInfo.setMemoryDevice(73);
					serviceManager.registerService(new UpdateServiceProxy(deviceUdpNode, udpTcpProcessor, systemInfo));
					serviceManager.registerService(new LearnIrServiceProxy(deviceUdpNode, udpTcpProcessor));
					// The time service is registered only when the device runs application
					// firmware.
					if (systemInfo.getFirmwareType() == SystemInfo.FIRMWARE_TYPE_APPLICATION) { 
						serviceManager.registerService(new TimeServiceProxy(deviceUdpNode, udpTcpProcessor));
					}
					
					serviceManager.registerService(new ZwaveModuleServiceProxy(deviceUdpNode, udpTcpProcessor));
					serviceManager.registerService(new UploadUpdateXMLService());
					modulesFound = true;
				} catch (ServiceException e) {
					// A ServiceException is logged and modulesFound stays false, while any
					// services registered before the failure remain in the manager.
					g_logger.error(e);
				}
				return modulesFound;
			}else if (DeviceProperties.getWhiskySkins().contains(remoteSkin)||DeviceProperties.getWhiskySkins().contains(interfaceId)) {
				g_logger.info("This is whiskey.");
				// The Whisky branch mirrors Cappuccino but leaves out the remote API, learn IR and
				// time services.
				unit.setUnitType(UnitType.WIRELESS_EXTENDER);
				SystemServiceProxy systemInfoService = new SystemServiceProxy(deviceUdpNode, udpTcpProcessor);
				serviceManager.registerService(systemInfoService);
				serviceManager.registerService(new DiagnosticServiceProxy(deviceUdpNode, udpTcpProcessor));
				boolean isReady = GeneralUnitFactory.initializeUnitService(serviceManager);
				boolean modulesFound = false;
				if (!isReady) {
					g_logger.error("The device is not ready");
					return false;
				}
				try {
					SystemInfo systemInfo = unit.getSystemInfo();
					systemInfo.setMemoryManufacturer(255);
					systemInfo.setMemoryDevice(18);
					
					// The architecture id is copied from the product type reported in systemInfo.
					unit.setArchitectureId(systemInfo.getProductType());
					serviceManager.registerService(new UpdateServiceProxy(deviceUdpNode, udpTcpProcessor, systemInfo));
					serviceManager.registerService(new ZwaveModuleServiceProxy(deviceUdpNode, udpTcpProcessor));
					serviceManager.registerService(new UploadUpdateXMLService());
					modulesFound = true;
				} catch (ServiceException e) {
					// A failure here is printed to standard error rather than logged, and the
					// method returns false.
					e.printStackTrace();
				}
				return modulesFound;
			}else if (DeviceProperties.getSugarSkins().contains(remoteSkin)||DeviceProperties.getSugarSkins().contains(interfaceId)) {
				g_logger.info("This is sugar.");
				unit.setUnitType(UnitType.PC_TRANSCEIVER);

				// Unlike the other families, Sugar registers only the Z-Wave proxy and skips the
				// readiness check.
				ZwaveModuleServiceProxy zwaveService = new ZwaveModuleServiceProxy(deviceUdpNode, udpTcpProcessor);
				serviceManager.registerService(zwaveService);
				try {
					// The Z-Wave TCP channel must be opened before the proxy can be wrapped as a
					// module sender; if opening fails the method returns false.
					zwaveService.initiateZwaveTCPChannel();
				} catch (ServiceException e) {
					return false;
				}
				
				// Adapts the proxy to the sender interface, so the stack below matches the serial
				// path but runs over USB.
				ZwaveServiceModule zwaveModuleSender = new ZwaveServiceModule(zwaveService);

				try {
					UdpTcpZwave udpTcpZwave = new UdpTcpZwave(zwaveModuleSender);
					UdpTcpProcessor zwaveProcessor = new UdpTcpProcessor(udpTcpZwave);
					ServiceTcpManager zwaveServiceManager = new ServiceTcpManager(zwaveProcessor);
					
					g_logger.info("This is z-wave port connected to serial port.");

					DeviceControllerActionServiceTcpAdapter	pcControlService = new DeviceControllerActionServiceTcpAdapter(zwaveProcessor);
					PcConfig config = PcConfig.createPcConfig();
					pcControlService.initialise(config);
					zwaveServiceManager.registerService(pcControlService);
					// This second manager is stored separately; the unit's main service manager
					// stays the USB one set earlier.
					unit.setZwaveServiceManager(zwaveServiceManager);
				} catch (IZwaveModuleSender.ZwaveModuleException e) {
					g_logger.info("ZwaveModuleException");
					// Ends the module session on failure, as on the serial path.
					zwaveModuleSender.finishTalkingToModule();
					return false;
				}
				return true;
			}
		}
		// Reached when no family set contains either skin.
		return false;
	}
}
