/*
 * Sets up a unit's communication stack, either from a serial port that hosts a Z-Wave module or
 * from a USB device identified by its skin ids. Each path puts a transport under a
 * UdpTcpProcessor, wraps that processor in a ServiceTcpManager stored on the unit, and then
 * registers service proxies that share the processor. The USB path picks a device family,
 * Cappuccino, Whisky or Sugar, from skin sets and registers that family's services. Each method
 * returns false when setup fails, and a manager already stored on the unit stays there.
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
import com.garnelix.harmony.common.unit.UnitType;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.NumberToken;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;

/**
 * Implements the HID unit factory with one initializer for serial-port units and one for USB
 * units.
 */
public class CappuccinoUnitFactory implements IHidUnitFactory
{
    private static final Logger g_logger = Logger.getLogger(CappuccinoUnitFactory.class);

    
    /**
     * Talks to an RS232 Z-Wave module on the given port, uses the module's node id as the unit
     * token, and exposes the module through a single PC-control service. It returns false only
     * when a ZwaveModuleException escapes the try block.
     */
    public boolean initialize(Unit i_unit, SerialPort i_serialPort)
    {
        g_logger.info("This is Device for Comm port.");
        IZwaveModuleSender zwaveModuleSender = new ZwaveRs232Module(i_serialPort);
        try
        {
            // If the id read throws, the unit gets neither a token nor a service manager.
            i_unit.setToken(new NumberToken(zwaveModuleSender.memoryGetId().getNodeId()));

            UdpTcpZwave newUdpTcpZwave = new UdpTcpZwave(zwaveModuleSender);
            UdpTcpProcessor processor = new UdpTcpProcessor(newUdpTcpZwave);
            ServiceTcpManager serviceManager = new ServiceTcpManager(processor);
            // Later exceptions still leave this manager and the token on the unit, even though the
            // method returns false.
            i_unit.setServiceManager(serviceManager);

            g_logger.info("This is z-wave port connected to serial port.");
            
            DeviceControllerActionServiceTcpAdapter pcControlService = new DeviceControllerActionServiceTcpAdapter(processor);
            PcConfig pcConfig = PcConfig.createPcConfig();
            pcControlService.initialise(pcConfig);
            serviceManager.registerService(pcControlService);
            
        }
        catch (IZwaveModuleSender.ZwaveModuleException e)
        {
            g_logger.info("ZwaveModuleException");
            // Releases the module before reporting failure, so the port is not left held by a
            // half-built stack.
            zwaveModuleSender.finishTalkingToModule();
            return false;
        }
            
        return true;
        
    }

    /**
     * Checks that one skin id is known, builds the USB-backed stack, then registers the services
     * of the first family whose skin set holds either id. Cappuccino and Whisky reach the final
     * return true; Sugar returns from inside its branch.
     */
    public boolean initialize(Unit i_unit, IUsbDevice i_usbDevice, IUsbDeviceCommunicationChannel i_channel, RemoteSkin i_oldSkinId, RemoteSkin i_skinId)
    {
        boolean isFound = GeneralUnitFactory.foundSkinId(i_skinId);
        // The unit's skin id is tried first, and the older id is used only as a fallback. Either
        // one being found is enough to continue.
        if (!isFound)
        {
            // didn't find the Skin Id from the Unit, so we'll try the old Skin Id from the Micro
            isFound = GeneralUnitFactory.foundSkinId(i_oldSkinId);
            if (!isFound)
            {
                // okay, forget this puppy...give me a valid Skin Id.
                return false;
            }
        }

        // Both ids are tested against each family here, whichever one passed the check above. If
        // no set contains either id, nothing is built and false is returned.
        if (DeviceProperties.getCappuccinoSkins().contains(i_oldSkinId) || DeviceProperties.getWhiskySkins().contains(i_oldSkinId) ||
            DeviceProperties.getSugarSkins().contains(i_oldSkinId) || DeviceProperties.getCappuccinoSkins().contains(i_skinId) ||
            DeviceProperties.getWhiskySkins().contains(i_skinId) || DeviceProperties.getSugarSkins().contains(i_skinId))
        {
            UdpTcpUsbDeviceCommunicationChannel newUdpTcpChannel = new UdpTcpUsbDeviceCommunicationChannel(i_channel);
            UdpTcpProcessor processor = new UdpTcpProcessor(newUdpTcpChannel);
            // The node address is the number in the channel token, and every proxy below sends to
            // this node.
            UdpTcpNode node = new SimpleUdpTcpNode(i_channel.getToken().getNumber());

            ServiceTcpManager serviceManager = new ServiceTcpManager(processor);
            i_unit.setServiceManager(serviceManager);
            // Families are tested in the order Cappuccino, Whisky, Sugar. For example, an old id
            // in the Whisky set with a new id in the Cappuccino set selects Cappuccino.
            if (DeviceProperties.getCappuccinoSkins().contains(i_oldSkinId) || DeviceProperties.getCappuccinoSkins().contains(i_skinId))
            {
                g_logger.info("This is Cappuccino.");
                i_unit.setUnitType(UnitType.REMOTE);
                SystemServiceProxy systemService = new SystemServiceProxy(node, processor);
                serviceManager.registerService(systemService);
                serviceManager.registerService(new DiagnosticServiceProxy(node, processor));
                serviceManager.registerService(new RemoteAPIServiceProxy(node, processor));
                // Readiness is checked only after the system, diagnostic and remote API proxies
                // are registered. Failure returns false and leaves the manager on the unit.
                if (!GeneralUnitFactory.initializeUnitService(serviceManager))
                {
                    g_logger.error("The device is not ready");
                    return false;
                }

                try
                {
                    SystemInfo systemInfo = i_unit.getSystemInfo();
                    // Set Cappuccino's properties
                    systemInfo.setMemoryManufacturer(0x01);
                    systemInfo.setMemoryDevice(0x49);
                    // The update proxy receives systemInfo after both memory fields have been
                    // written.
                    serviceManager.registerService(new UpdateServiceProxy(node, processor, systemInfo));
                    serviceManager.registerService(new LearnIrServiceProxy(node, processor));
                    // The time service is registered only for firmware type 0. Any other value
                    // skips it.
                    if (systemInfo.getFirmwareType()==0)
                    {
                        serviceManager.registerService(new TimeServiceProxy(node, processor));
                    }
                    serviceManager.registerService(new ZwaveModuleServiceProxy(node, processor));
                    serviceManager.registerService(new UploadUpdateXMLService());
                }
                catch (ServiceException e)
                {
                    // Covers failures from reading system info or registering the later services.
                    // Cappuccino logs the error before returning false.
                    g_logger.error(e);
                    return false;
                }
            }
            else if (DeviceProperties.getWhiskySkins().contains(i_oldSkinId) || DeviceProperties.getWhiskySkins().contains(i_skinId))
            {
                g_logger.info("This is whiskey.");
                // A Whisky unit gets no remote API, learn-IR or time service.
                i_unit.setUnitType(UnitType.WIRELESS_EXTENDER);
                SystemServiceProxy systemService = new SystemServiceProxy(node, processor);
                serviceManager.registerService(systemService);
                serviceManager.registerService(new DiagnosticServiceProxy(node, processor));
                if (!GeneralUnitFactory.initializeUnitService(serviceManager))
                {
                    g_logger.error("The device is not ready");
                    return false;
                }

                try
                {
                    SystemInfo systemInfo = i_unit.getSystemInfo();
                    // Set Whiskey's properties
                    systemInfo.setMemoryManufacturer(0xFF);
                    systemInfo.setMemoryDevice(0x12);
                    // The architecture id comes from the product type that system info reports.
                    i_unit.setArchitectureId(systemInfo.getProductType());
                    serviceManager.registerService(new UpdateServiceProxy(node, processor, systemInfo));
                    serviceManager.registerService(new ZwaveModuleServiceProxy(node, processor));
                    serviceManager.registerService(new UploadUpdateXMLService());
                }
                catch (ServiceException e)
                {
                    // Unlike the Cappuccino branch, this error goes to standard error instead of
                    // the logger.
                    e.printStackTrace();
                    return false;
                }
            }
            else if (DeviceProperties.getSugarSkins().contains(i_oldSkinId) || DeviceProperties.getSugarSkins().contains(i_skinId))
            {
                g_logger.info("This is sugar.");
                // The Sugar branch never calls initializeUnitService, and its main manager holds
                // only the Z-Wave module proxy.
                i_unit.setUnitType(UnitType.PC_TRANSCEIVER);
                ZwaveModuleServiceProxy zwaveModuleService = new ZwaveModuleServiceProxy(node, processor);
                serviceManager.registerService(zwaveModuleService);

                try
                {
                    // If the channel cannot be opened, false is returned without a log entry.
                    zwaveModuleService.initiateZwaveTCPChannel();
                }
                catch (ServiceException e)
                {
                    return false;
                }
                
                // Wraps the proxy as a module sender, so the same chain as the serial initializer
                // is built on top of it. That gives a second processor and manager which tunnel
                // Z-Wave traffic over the USB link.
                ZwaveServiceModule zwaveModuleSender  = new  ZwaveServiceModule(zwaveModuleService);

                try
                {
                    UdpTcpZwave newUdpTcpZwave = new UdpTcpZwave(zwaveModuleSender);
                    UdpTcpProcessor zwaveProcessor = new UdpTcpProcessor(newUdpTcpZwave);
                    ServiceTcpManager zwaveServiceManager = new ServiceTcpManager(zwaveProcessor);

                    g_logger.info("This is z-wave port connected to serial port.");
                    
                    DeviceControllerActionServiceTcpAdapter pcControlService = new DeviceControllerActionServiceTcpAdapter(zwaveProcessor);
                    PcConfig pcConfig = PcConfig.createPcConfig();
                    pcControlService.initialise(pcConfig);
                    zwaveServiceManager.registerService(pcControlService);
                    // The second manager is stored apart from the main one, and only after PC
                    // control is registered. An exception leaves it unset.
                    i_unit.setZwaveServiceManager(zwaveServiceManager);
                }
                catch (IZwaveModuleSender.ZwaveModuleException e)
                {
                    // Logs and releases the Z-Wave sender before returning false, as the serial
                    // initializer does.
                    g_logger.info("ZwaveModuleException");
                    zwaveModuleSender.finishTalkingToModule();
                    return false;
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // No family matches either id, so false is returned before any manager is stored on
            // the unit.
            return false;
        }
        // Reached only when the Cappuccino or Whisky branch completes without returning early.
        return true;
    }

}
