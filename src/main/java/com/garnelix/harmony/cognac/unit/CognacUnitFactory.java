/*
 * Decides from a unit's production and boot skins whether it is a Cognac device, and if so builds
 * its TCP service stack. initialize first needs one of the two skins to be found, and one of them
 * to be in the Cognac skin list. It then wraps the USB channel in one TCP channel, shares that
 * channel between a ServiceTcpManager and each service proxy, attaches the manager to the unit,
 * and registers and starts the services. Last, it writes memory fields into the unit's system
 * info. Any failed step returns false.
 */
package com.garnelix.harmony.cognac.unit;

import com.garnelix.harmony.cognac.services.ServiceTcpManager;
import com.garnelix.harmony.cognac.services.diagnostic.DiagnosticServiceProxy;
import com.garnelix.harmony.cognac.services.learnir.LearnIrServiceProxy;
import com.garnelix.harmony.cognac.services.remoteapi.RemoteAPIServiceProxy;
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

public class CognacUnitFactory implements IHidUnitFactory
{
   /**
    * Logs the failures that make initialize return false.
    */
   private static final Logger LOGGER;

   static
   {
      LOGGER = Logger.getLogger(CognacUnitFactory.class);
   }

   /*
    * @see com.garnelix.harmony.common.unit.IHidUnitFactory#initialize(Unit, IUsbDevice, IUsbDeviceCommunicationChannel, RemoteSkin, RemoteSkin)
    */
   public boolean initialize(Unit checkUnit, IUsbDevice usbDevice, IUsbDeviceCommunicationChannel channel,
         RemoteSkin prodSKin, RemoteSkin bootSkin)
   {
      // The boot skin is checked first, and the production skin only when the boot skin is not
      // found.
      boolean validFactory = GeneralUnitFactory.foundSkinId(bootSkin);
      if (!validFactory)
      {
         validFactory = GeneralUnitFactory.foundSkinId(prodSKin);
         if (!validFactory)
         {
            return false;
         }
      }
      // The unit is rejected only when neither skin is a Cognac skin. For example, a production
      // skin outside the list with a boot skin inside it still passes.
      if ((!DeviceProperties.getCognacSkins().contains(prodSKin))
            && (!DeviceProperties.getCognacSkins().contains(bootSkin)))
      {
         return false;
      }

      // This single channel instance is handed to the manager and to every proxy below.
      TcpDeviceCommunicationChannel channelNew = new TcpDeviceCommunicationChannel(channel);
      ServiceTcpManager serviceManager = new ServiceTcpManager(channelNew);
      checkUnit.setServiceManager(serviceManager);

      SystemServiceProxy systemService = new SystemServiceProxy(channelNew);
      serviceManager.registerService(systemService);
      serviceManager.registerService(new DiagnosticServiceProxy(channelNew));
      serviceManager.registerService(new TimeServiceProxy(channelNew));
      serviceManager.registerService(new UpdateServiceProxy(channelNew));
      serviceManager.registerService(new LearnIrServiceProxy(channelNew));
      serviceManager.registerService(new UploadUpdateXMLService());
      serviceManager.registerService(new RemoteAPIServiceProxy(channelNew));
      // This check is the reverse of the Cognac one: if either skin is in the no-Z-Wave list, the
      // Z-Wave proxy is left out.
      List noZwaveSkins = DeviceProperties.getCognacNoZwaveSkins();
      if ((!noZwaveSkins.contains(prodSKin)) && (!noZwaveSkins.contains(bootSkin)))
      {
         serviceManager.registerService(new ZwaveServiceProxy(channelNew));
      }
      // Starts every registered service. On failure the method returns false, but the manager
      // stays set on the unit.
      boolean isReady = GeneralUnitFactory.initializeUnitService(serviceManager);
      if (!isReady)
      {
         LOGGER.error("The device is not ready");
         return false;
      }

      try
      {
         // A ServiceException while reading or updating the system info is logged and fails
         // initialization.
         SystemInfo systemInfo = checkUnit.getSystemInfo();
         systemInfo.setMemoryManufacturer(1);
         systemInfo.setMemoryDevice(73);
      }
      catch (ServiceException exception)
      {
         LOGGER.error(exception);
         return false;
      }

      return true;
   }

}
