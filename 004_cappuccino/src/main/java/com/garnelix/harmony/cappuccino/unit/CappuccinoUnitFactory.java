/*
 * Builds the service stack of a Unit for one of two connections: a Z-Wave module on a serial port,
 * or a USB remote identified by its skin ids. Each path wraps a byte channel in a UdpTcpProcessor
 * and creates a ServiceTcpManager on that processor. It registers proxies or adapters sharing the
 * same processor, then attaches the manager to the unit. For USB remotes the skin ids pick a
 * family branch, and that branch decides which services are registered. In the Sugar branch the
 * Z-Wave module is reached through a service proxy and gets a second manager.
 */
package com.garnelix.harmony.cappuccino.unit;

import com.garnelix.harmony.cappuccino.services.ServiceTcpManager;
import com.garnelix.harmony.cappuccino.services.devicecontrolleraction.DeviceControllerActionServiceTcpAdapter;
import com.garnelix.harmony.cappuccino.services.diagnostic.DiagnosticServiceProxy;
import com.garnelix.harmony.cappuccino.services.learnir.LearnIrServiceProxy;
import com.garnelix.harmony.cappuccino.services.system.SystemServiceProxy;
import com.garnelix.harmony.cappuccino.services.time.TimeServiceProxy;
import com.garnelix.harmony.cappuccino.services.update.UpdateServiceProxy;
import com.garnelix.harmony.cappuccino.services.zwave.ZwaveModuleServiceProxy;
import com.garnelix.harmony.cappuccino.services.zwave.ZwaveServiceModule;
import com.garnelix.harmony.common.device.protocol.tcp.SimpleUdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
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
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;

/**
 * Holds no instance state beyond the static logger, so each initialize call builds its own
 * channels, processors and managers.
 */
public class CappuccinoUnitFactory implements IHidUnitFactory
{
    /**
     * The logger to use.
     */
    private static final Logger g_logger = Logger.getLogger(CappuccinoUnitFactory.class);

    /**
     * Reads the module's node id as the unit token, then builds a Z-Wave channel, processor and
     * manager and registers a device-controller action adapter; returns false only when a
     * ZwaveModuleException is thrown.
     */
    public boolean initialize(Unit device, SerialPort serialPort)
    {
        g_logger.info("This is Device for Comm port.");
        // Created before the try so the catch block can still release the module.
        IZwaveModuleSender zwave = new ZwaveRs232Module(serialPort);
        try
        {
            // Set the unit token
            device.setToken(zwave.memoryGetId().getNodeId());

            // This is z-wave port connected to serial port.
            UdpTcpZwave zwaveChannel = new UdpTcpZwave(zwave);
            // The manager and the adapter share this processor, so pcControl talks over the same
            // Z-Wave channel the manager uses.
            UdpTcpProcessor zwaveProccesor = new UdpTcpProcessor(zwaveChannel);
            ServiceTcpManager serviceManager = new ServiceTcpManager(zwaveProccesor);
            // The manager is attached to the unit before the adapter is added, so it stays
            // attached even if a later step throws.
            device.setServiceManager(serviceManager);

            g_logger.info("This is z-wave port connected to serial port.");
            DeviceControllerActionServiceTcpAdapter pcControl = new DeviceControllerActionServiceTcpAdapter(zwaveProccesor);
            PcConfig config = PcConfig.createPcConfig();
            // Configured before registration, so the manager never holds an uninitialised adapter.
            pcControl.initialise(config);
            serviceManager.registerService(pcControl);

            return true;
        }
        catch (IZwaveModuleSender.ZwaveModuleException e)
        {
            g_logger.info("ZwaveModuleException");
            // Depending on which call threw, the unit may already carry the token and the service
            // manager when false is returned.
            zwave.finishTalkingToModule();
            return false;
        }
    }

    /**
     * Accepts the device when at least one skin id passes foundSkinId and either id belongs to the
     * Cappuccino, Whisky or Sugar skin sets. The branches are tested in that order, so a pair
     * matching two families takes the earlier one.
     */
    public boolean initialize(Unit device, IUsbDevice usbDevice, IUsbDeviceCommunicationChannel channel, RemoteSkin rpcSkinId, RemoteSkin winSkinId)
    {
        // The Windows skin is tried first and the RPC skin only as a fallback; for example an
        // unknown winSkinId with a known rpcSkinId still continues.
        boolean isRemoteFound = GeneralUnitFactory.foundSkinId(winSkinId);
        if (!isRemoteFound)
        {
            isRemoteFound = GeneralUnitFactory.foundSkinId(rpcSkinId);
            if (!isRemoteFound)
            {
                return false;
            }
        }

        // If neither id is in any of the three sets, control drops to the final return false and
        // no service manager is set.
        if ((DeviceProperties.getCappuccinoSkins().contains(rpcSkinId) || DeviceProperties.getWhiskySkins().contains(rpcSkinId)
                || DeviceProperties.getSugarSkins().contains(rpcSkinId) || DeviceProperties.getCappuccinoSkins().contains(winSkinId)
                || DeviceProperties.getWhiskySkins().contains(winSkinId) || DeviceProperties.getSugarSkins().contains(winSkinId)))
        {

            // Wraps the USB channel so UdpTcpProcessor can use it; every proxy below shares the
            // resulting processor.
            UdpTcpUsbDeviceCommunicationChannel translatorChannel = new UdpTcpUsbDeviceCommunicationChannel(channel);
            UdpTcpProcessor proccesor = new UdpTcpProcessor(translatorChannel);

            // Every proxy addresses the remote through this node, built from the channel's token.
            UdpTcpNode node = new SimpleUdpTcpNode(channel.getToken());
            ServiceTcpManager serviceManager = new ServiceTcpManager(proccesor);
            // Set before any service is initialised, so the unit keeps this manager even when a
            // branch later returns false.
            device.setServiceManager(serviceManager);

            if (DeviceProperties.getCappuccinoSkins().contains(rpcSkinId)
                    || DeviceProperties.getCappuccinoSkins().contains(winSkinId))
            {
                g_logger.info("This is Cappuccino.");

                // Only the system and diagnostic proxies are registered when initializeUnitService
                // runs; the remaining services are added after it succeeds.
                SystemServiceProxy systemProxy = new SystemServiceProxy(node, proccesor);
                serviceManager.registerService(systemProxy);
                DiagnosticServiceProxy serviceProxy = new DiagnosticServiceProxy(node, proccesor);
                serviceManager.registerService(serviceProxy);

                // On failure the two proxies stay registered on the manager the unit already
                // holds.
                boolean areServicesInitialised = GeneralUnitFactory.initializeUnitService(serviceManager);
                if (!areServicesInitialised)
                {
                    g_logger.error("The device is not ready");
                    return false;
                }

                try
                {
                    // get system information
                    SystemInfo systemInfo = device.getSystemInfo();
                    // set memory manufacturer 0x01
                    systemInfo.setMemoryManufacturer(0x01);
                    // set memory device 0x49
                    systemInfo.setMemoryDevice(0x49);
                    // The update proxy receives systemInfo after it has been overwritten, with
                    // memory manufacturer 0x01 and memory device 0x49 in this branch.
                    UpdateServiceProxy updateService = new UpdateServiceProxy(node, proccesor, systemInfo);
                    serviceManager.registerService(updateService);

                    // The learn-IR proxy is registered only in the Cappuccino branch.
                    LearnIrServiceProxy learnIrServiceProxy = new LearnIrServiceProxy(node, proccesor);
                    serviceManager.registerService(learnIrServiceProxy);

                    // The time service is only registered for firmware type 0
                    if (systemInfo.getFirmwareType() == 0)
                    {
                        TimeServiceProxy timeServiceProxy = new TimeServiceProxy(node, proccesor);
                        serviceManager.registerService(timeServiceProxy);
                    }

                    ZwaveModuleServiceProxy zwaveModuleServiceProxy = new ZwaveModuleServiceProxy(node, proccesor);
                    serviceManager.registerService(zwaveModuleServiceProxy);

                    // Registered last, and built without the node or processor that the proxies
                    // use.
                    serviceManager.registerService(new UploadUpdateXMLService());

                    return true;
                }
                catch (ServiceException e)
                {
                    // Services registered before a ServiceException stay on the manager even
                    // though the result is false.
                    g_logger.error(e);
                    return false;
                }

            }
            else if (DeviceProperties.getWhiskySkins().contains(rpcSkinId)
                    || DeviceProperties.getWhiskySkins().contains(winSkinId))
            {
                g_logger.info("This is whiskey.");

                // Starts with the same system and diagnostic pair and readiness check as the
                // Cappuccino branch.
                SystemServiceProxy systemProxy = new SystemServiceProxy(node, proccesor);
                serviceManager.registerService(systemProxy);
                DiagnosticServiceProxy serviceProxy = new DiagnosticServiceProxy(node, proccesor);
                serviceManager.registerService(serviceProxy);

                boolean areServicesInitialised = GeneralUnitFactory.initializeUnitService(serviceManager);
                if (!areServicesInitialised)
                {
                    g_logger.error("The device is not ready");
                    return false;
                }

                try
                {
                    // get system information
                    SystemInfo systemInfo = device.getSystemInfo();
                    // set Product Type 0x0A
                    systemInfo.setProductType(0x0A);
                    // set memory manufacturer 0xFF
                    systemInfo.setMemoryManufacturer(0xFF);
                    // set memory device 0x12
                    systemInfo.setMemoryDevice(0x12);
                    // Here the update proxy sees product type 0x0A, manufacturer 0xFF and memory
                    // device 0x12; no learn-IR or time service is added.
                    UpdateServiceProxy updateService = new UpdateServiceProxy(node, proccesor, systemInfo);
                    serviceManager.registerService(updateService);

                    ZwaveModuleServiceProxy zwaveModuleServiceProxy = new ZwaveModuleServiceProxy(node, proccesor);
                    serviceManager.registerService(zwaveModuleServiceProxy);

                    serviceManager.registerService(new UploadUpdateXMLService());

                    return true;
                }
                catch (ServiceException e)
                {
                    // Unlike the Cappuccino branch, this failure is printed to the error stream
                    // rather than logged through g_logger.
                    e.printStackTrace();
                    return false;
                }
            } 
            else if (DeviceProperties.getSugarSkins().contains(rpcSkinId)
                    || DeviceProperties.getSugarSkins().contains(winSkinId))
            {
                g_logger.info("This is sugar.");

                // The Sugar branch skips initializeUnitService; its only USB-side service is this
                // proxy, which must open its TCP channel before the Z-Wave stack can use it.
                ZwaveModuleServiceProxy zwaveModuleServiceProxy = new ZwaveModuleServiceProxy(node, proccesor);
                serviceManager.registerService(zwaveModuleServiceProxy);
                try
                {
                    zwaveModuleServiceProxy.initiateZwaveTCPChannel();
                }
                catch (ServiceException e)
                {
                    // The proxy stays registered on the unit's manager after this failure.
                    return false;
                }

                // Z-wave module reached through the z-wave module service
                ZwaveServiceModule zwave = new ZwaveServiceModule(zwaveModuleServiceProxy);
                try
                {
                    // Repeats the serial-port stack over ZwaveServiceModule, so Z-Wave traffic
                    // travels through the USB proxy instead of a serial port.
                    UdpTcpZwave zwaveChannel = new UdpTcpZwave(zwave);
                    UdpTcpProcessor zwaveProccesor = new UdpTcpProcessor(zwaveChannel);
                    ServiceTcpManager zwaveServiceManager = new ServiceTcpManager(zwaveProccesor);
                    g_logger.info("This is z-wave port connected to serial port.");
                    DeviceControllerActionServiceTcpAdapter pcControl = new DeviceControllerActionServiceTcpAdapter(zwaveProccesor);
                    PcConfig config = PcConfig.createPcConfig();
                    pcControl.initialise(config);
                    zwaveServiceManager.registerService(pcControl);
                    // Stored separately from the USB manager, and only after pcControl is
                    // registered, unlike the serial path.
                    device.setZwaveServiceManager(zwaveServiceManager);

                    return true;
                }
                catch (IZwaveModuleSender.ZwaveModuleException e)
                {
                    g_logger.info("ZwaveModuleException");
                    // Releases the module; the USB manager and its Z-Wave proxy stay attached to
                    // the unit.
                    zwave.finishTalkingToModule();
                    return false;
                }
            }
        }
        // Reached only when a skin id was found but neither id belongs to any of the three family
        // sets.
        return false;
    }
}
