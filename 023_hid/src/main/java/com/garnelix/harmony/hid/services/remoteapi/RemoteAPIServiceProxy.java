package com.garnelix.harmony.hid.services.remoteapi;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPIReceiver;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPISender;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Proxy for the HID remote API service.
 */
public class RemoteAPIServiceProxy extends AbstractHidService implements IRemoteAPISender
{
   private static final Logger m_logger = Logger.getLogger(RemoteAPIServiceProxy.class);

   IRemoteAPIReceiver m_Receiver = null;

   public RemoteAPIServiceProxy(IHIDSender sender)
   {
      super(sender);
   }

   /**
    * Send a remote API command
    * 
    * @param i_sRemoteAPICommand
    *           The command bytes to send
    */
   @Override
   public void executeCommand(byte[] i_sRemoteAPICommand)
   {
      // In this layer, this is a simple pass-through call to the lower service
      sendHIDData(i_sRemoteAPICommand);
      m_logger.debug("Packet sent: " + ByteUtil.getHexStringFromBytes(i_sRemoteAPICommand, " "));
   }

   /**
    * A received packet is processed and, in API mode, handed to the receiver.
    * 
    * @param i_Packet
    *           The new packet to process
    */
   @Override
   public void onHIDPacket(byte[] i_Packet)
   {
      // Base handling runs first, for every packet, whether or not API mode is on.
      super.onHIDPacket(i_Packet);
      
      // Packets reach the receiver only in API mode with a receiver set; otherwise they are
      // dropped after the base handling.
      if (isInAPIMode() && m_Receiver != null)
      {
         System.out.println("/API OK 00: " + ByteUtil.getHexStringFromBytes(i_Packet, " "));
         m_Receiver.onResponseReceived(i_Packet);
      }
   }

   public void setReceiver(IRemoteAPIReceiver i_Receiver)
   {
      // Replaces any earlier receiver. Passing null stops delivery to a receiver.
      m_Receiver = i_Receiver;
   }


   public boolean isInAPIMode()
   {
      boolean isInAPIMode = false;

      // Need to walk up the parents looking for an API manager
      Collection parents = getParents();

      // The first ServiceManager among the parents decides the mode, and any later ones are
      // ignored. With no such parent, API mode is false.
      for (Object parent : parents)
      {
         if (parent instanceof ServiceManager)
         {
            ServiceManager manager = (ServiceManager) parent;
            isInAPIMode = manager.isAPIMode();
            break;
         }
      }

      return isInAPIMode;
   }

   public int getVersion()
   {
      return 0;
   }
}
