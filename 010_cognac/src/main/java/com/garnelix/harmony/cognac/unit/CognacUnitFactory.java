/*
 * Decides by skin ids whether a connected device belongs to the Cognac generation and, if so, sets
 * up its services over a TCP channel that wraps the USB channel. initialize checks that a skin id
 * is present and that either skin is a Cognac skin. It then attaches a ServiceTcpManager,
 * registers the system, diagnostic, time, update, Learn IR and XML upload services, and adds
 * Z-Wave unless a skin is listed without it. Finally it asks the device for its versions and
 * presets memory values; any failed step returns false.
 */
package com.garnelix.harmony.cognac.unit;

import com.garnelix.harmony.cognac.services.ServiceTcpManager;
import com.garnelix.harmony.cognac.services.diagnostic.DiagnosticServiceProxy;
import com.garnelix.harmony.cognac.services.learnir.LearnIrServiceProxy;
import com.garnelix.harmony.cognac.services.system.SystemServiceProxy;
import com.garnelix.harmony.cognac.services.time.TimeServiceProxy;
import com.garnelix.harmony.cognac.services.update.UpdateServiceProxy;
import com.garnelix.harmony.cognac.services.zwave.ZwaveServiceProxy;
import com.garnelix.harmony.common.device.protocol.usblan.TcpDeviceCommunicationChannel;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.web.UploadUpdateXMLService;
import com.garnelix.harmony.common.remotedevice.DeviceProperties;
import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.GeneralUnitFactory;
import com.garnelix.harmony.common.unit.IHidUnitFactory;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;

import java.util.List;

import org.apache.log4j.Logger;

/** Unit factory for Cognac generation. */
public class CognacUnitFactory implements IHidUnitFactory {
  private static final Logger LOGGER = Logger.getLogger(CognacUnitFactory.class);

  @Override
  public boolean initialize(Unit unit, IUsbDevice i_device,
      IUsbDeviceCommunicationChannel i_channel, RemoteSkin i_firstSkin, RemoteSkin i_secondSkin) {
    // Use only SkinId to identify the device
    boolean foundSkinId = GeneralUnitFactory.foundSkinId(i_secondSkin);
    // The second skin is checked first and the first skin only as a fallback. If neither has a
    // skin id, the device is rejected.
    if (!foundSkinId) {
      foundSkinId = GeneralUnitFactory.foundSkinId(i_firstSkin);
      if (!foundSkinId) {
        return false;
      }
    }

    // Check by SkinId if supported
    if (!DeviceProperties.getCognacSkins().contains(i_firstSkin)
        && !DeviceProperties.getCognacSkins().contains(i_secondSkin)) {
      // Reached only when neither skin is in the Cognac list; a match on either skin is enough to
      // continue.
      return false;
    }

    // All proxies below are built on this one wrapper, so their packets share a single channel.
    TcpDeviceCommunicationChannel tcpChannel = new TcpDeviceCommunicationChannel(i_channel);
    ServiceTcpManager manager = new ServiceTcpManager(tcpChannel);
    // The manager is attached before any service is registered and stays attached even when a
    // later step returns false.
    unit.setServiceManager(manager);

    // register the services
    SystemServiceProxy sys = new SystemServiceProxy(tcpChannel);
    manager.registerService(sys);
    manager.registerService(new DiagnosticServiceProxy(tcpChannel));
    manager.registerService(new TimeServiceProxy(tcpChannel));
    manager.registerService(new UpdateServiceProxy(tcpChannel));
    manager.registerService(new LearnIrServiceProxy(tcpChannel));
    manager.registerService(new UploadUpdateXMLService());

    // register the Z-Wave service unless the skin has no Z-Wave
    List<RemoteSkin> noZwaveSkins = DeviceProperties.getCognacNoZwaveSkins();
    if (!(noZwaveSkins.contains(i_firstSkin) || noZwaveSkins.contains(i_secondSkin))) {
      // If either skin is in the no-Z-Wave list, no ZwaveServiceProxy is registered for this unit.
      manager.registerService(new ZwaveServiceProxy(tcpChannel));
    }

    // ask for versions and check the device is ready
    if (!GeneralUnitFactory.initializeUnitService(manager)) {
      // The readiness check runs only after every service has been registered.
      LOGGER.error("The device is not ready");
      return false;
    }

    try {
      // fill systemInfo with default memory values
      SystemInfo systemInfo = unit.getSystemInfo();
      // The memory manufacturer and device are fixed values here and are not read from the device.
      systemInfo.setMemoryManufacturer(1);
      systemInfo.setMemoryDevice(73);
    } catch (ServiceException i_e) {
      // A failure to get SystemInfo is logged and reported as a failed initialization instead of
      // being rethrown.
      LOGGER.error(i_e);
      return false;
    }
    return true;
  }

}
