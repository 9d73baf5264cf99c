package com.garnelix.harmony.common.device.protocol.tcp.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.ObjectFifo;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSendDataCallback;
import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;
import com.garnelix.harmony.common.device.protocol.zwave.ZwaveModule;
import com.garnelix.harmony.common.device.protocol.zwave.ZwaveNodeId;
import com.garnelix.harmony.common.device.protocol.zwave.ZwavePacket;
import com.garnelix.harmony.util.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This holds the code to maintain a queue of pending transmissions.
 */
public class TransmissionQueue implements Runnable
{
   public interface IQueuePacketCallback
   {
      /**
       * Notification that a packet was sent to a module
       * @param i_packet - Packet that was sent
       * @param i_wasSuccessful - true=success, otherwise false
       * @param i_status - status reported with the send result
       */
      void onSendPacket(ZwavePacket i_packet, boolean i_wasSuccessful, int i_status);
   }
   
   /**
    * There is one Transmission per destination node, reused for every packet to that node. It is
    * free while m_packet is null and allocated once queued in the FIFO. It becomes pending when
    * handed to the module and is then also in m_pendingTransmissions. onSendPacket makes it free
    * again.
    */
   private class Transmission implements IZwaveModuleSendDataCallback
   {
      private final ZwaveNodeId m_nodeId;
      
      // This is a marker for "this transmission has been allocated"
      private ZwavePacket m_packet = null;
      private IQueuePacketCallback m_callback = null;
      // A packet outgoing on the node that has been submitted 
      // to the interpreter for sending to the module.
      private boolean m_isPending = false;
      
      public Transmission(ZwaveNodeId i_nodeId)
      {
         m_nodeId = i_nodeId;
      }

      public synchronized void setPending()
      {
         assert isAllocated();
         assert !m_isPending;
         
         m_isPending = true;
      }

      public ZwaveNodeId getNodeId()
      {
         return m_nodeId;
      }

      public ZwavePacket getPacket()
      {
         assert m_packet != null;
         return m_packet;
      }

      public synchronized void initialize(ZwavePacket i_packet, IQueuePacketCallback i_callback)
      {
         assert !isAllocated();
         
         m_packet = i_packet;
         m_callback = i_callback;
         
         assert isAllocated();         
      }

      /**
       * @see com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSendDataCallback#onSendPacket(boolean, int)
       */
      public synchronized void onSendPacket(boolean i_wasSuccessful, int i_status)
      {
         g_logger.info("Packet was sent " + i_wasSuccessful + " " + i_status);
         
         assert m_reusableTransmissions.containsValue(this);
         assert !m_transmissionFifo.containsObject(this);
         assert m_pendingTransmissions.contains(this);
         
         assert isAllocated();
         assert isPending();
         // The packet and callback are kept locally and the fields cleared first, so a callback
         // that queues a new packet for the same node finds the transmission free.
         ZwavePacket packet = m_packet;
         IQueuePacketCallback callback = m_callback;
         
         // Mark ourselves as de-allocated
         m_packet = null;
         m_callback = null;
         m_isPending = false;
         
         assert !isAllocated();
         
         // The transmission leaves the pending list, and waiters are woken, before the external
         // callback runs.
         notifyTransmissionWasSent(this);
         g_logger.info("About to notify");
         
         callback.onSendPacket(packet, i_wasSuccessful, i_status);
         g_logger.info("Done notify");
      }

      public boolean isAllocated()
      {
         if (m_packet != null)
         {
            assert m_callback != null;
            return true;
         }
         else
         {
            assert !m_isPending;
            return false;
         }
      }

      public boolean isPending()
      {
         assert isAllocated();
         return m_isPending;
      }
   }
   
   private final Logger g_logger;
   
   private final IZwaveModuleSender m_zwaveModuleSender;
   
   /**
    * Maps each node id to its Transmission. Entries are never removed.
    */
   private final Map m_reusableTransmissions = new HashMap();
   
   /**
    * Allocated transmissions waiting for the worker thread.
    */
   private final ObjectFifo m_transmissionFifo = new ObjectFifo();
   
   /**
    * Transmissions handed to the module that have not been called back yet. The list is also the
    * monitor that waitForTransmissionsToComplete waits on.
    */
   private final List m_pendingTransmissions = new ArrayList();
   
   // This thread waits on objects that need to be sent
   private Thread m_workerThread = null;
   
   public TransmissionQueue(IZwaveModuleSender i_zwaveModuleSender, String i_name)
   {
      g_logger = Logger.getLogger(Transmission.class.getName() + "(" + i_name + ")");
      m_zwaveModuleSender = i_zwaveModuleSender;
      // The worker runs until waitForTransmissionsToComplete clears m_workerThread.
      m_workerThread = new Thread(this, "TransmissionWorker");
      m_workerThread.start();
   }

   /**
    * True only after the worker has handed the packet to the module. A packet still in the FIFO
    * gives false.
    */
   public synchronized boolean hasPacketPendingForNode(ZwaveNodeId i_nodeId)
   {
      Transmission transmission = (Transmission)m_reusableTransmissions.get(i_nodeId);
      
      if (transmission == null)
      {
         return false;
      }
         
      if (!transmission.isAllocated())
      {
         return false;
      }
   
      return transmission.isPending();
   }

   
   /**
    * This method gives up ownership of the passed packet.
    * After this method returns, the client should not work with the packet 
    * that was passed again  
    * @param i_packet - packet to send
    * @param i_callback - notified when sending has finished
    */
   public synchronized void queuePacket(ZwavePacket i_packet, IQueuePacketCallback i_callback)
   {
      // We should never try to queue more than 1 packet to a node. 
      // But check it to be 100% sure
      ZwaveNodeId destinationNodeId = i_packet.getDestinationNodeId();
      
      // Verify that we don't have more than 1 packet queued
      assert hasPacketPendingForNode(destinationNodeId) == false;
      
      // The node's transmission must be free. A second packet for a node while one is still queued
      // fails the assertions in allocateTransmission.
      Transmission transmission = allocateTransmission(destinationNodeId, i_packet, i_callback);
      
      assert transmission.isAllocated();
      assert !transmission.isPending();
      assert !m_transmissionFifo.containsObject(transmission);
      
      m_transmissionFifo.pushObjectAndNotify(transmission);
   }
   
   /*
    * (non-Javadoc)
    * @see java.lang.Runnable#run()
    */
   public void run()
   {
      // This thread waits on objects coming in and sends them to the module
      // There is only one of these
      g_logger.info("runWorker");
      while (true)
      {
         // This can return null after notifyDueToExternalEvent, so that the shutdown check below
         // is reached.
         Transmission transmission = (Transmission)m_transmissionFifo.waitAndPopOptionalObject();
         
         if (transmission != null)
         {
            processNextTransmission(transmission);
         }
         
         // Shutdown is checked after each item. Transmissions still in the FIFO when the worker
         // stops are not processed.
         if (m_workerThread == null)
         {
            break;
         }
      }
      g_logger.info("runWorker finish");
   }
   
   /**
    * Runs only on the worker thread.
    */
   private void processNextTransmission(Transmission i_transmission)
   {
      // This thread does nothing but pop from the queue
      // and attempt to send
      // Make sure we only do this once
      assert !i_transmission.isPending();
      // The transmission is marked pending and listed before sending, because onSendPacket asserts
      // it is in the list and may be called before sendDataAsynchronous returns.
      i_transmission.setPending();
      synchronized (m_pendingTransmissions)
      {
         assert !m_pendingTransmissions.contains(i_transmission);
         
         m_pendingTransmissions.add(i_transmission);
      }

      g_logger.info("Attempting to queue packet");

      try
      {
         if (ZwaveModule.sendDataAsynchronous(
            m_zwaveModuleSender, i_transmission.getPacket(), i_transmission))
         {
            g_logger.info("Queued packet");
            // Woohoo! Keep waiting until a callback comes to clear this
            return;
         }
      }
      catch (IZwaveModuleSender.ZwaveModuleException e)
      {
         g_logger.warn("Exception " + e);
      }

      // If the packet didn't get sent, we'll never get a callback
      // so we do it here, inline
      g_logger.warn("Could not queue packet on zwave module");
      g_logger.warn("About to simulate callback");
      // Inform the callback about the problem. This will notify external observers
      // and wakeup threads that are waiting on completion
      i_transmission.onSendPacket(false, 0);
      g_logger.warn("Simulate callback done");
   }
   
   private Transmission allocateTransmission(
      ZwaveNodeId i_destinationNodeId, ZwavePacket i_packet, 
      IQueuePacketCallback i_callback)
   {
      Transmission transmission = (Transmission)m_reusableTransmissions.get(i_destinationNodeId);
      
      if (transmission == null)
      {
         transmission = new Transmission(i_destinationNodeId);
         m_reusableTransmissions.put(i_destinationNodeId, transmission);
      }
      else
      {
         assert !transmission.isAllocated();
         assert transmission.getNodeId() == i_destinationNodeId;
      }
      
      assert transmission != null;
      assert !transmission.isAllocated();
      
      transmission.initialize(i_packet, i_callback);
      
      assert transmission.isAllocated();
      assert !transmission.isPending();
      assert !m_transmissionFifo.containsObject(transmission);
      assert !m_pendingTransmissions.contains(transmission);

      return transmission;
   }

   /**
    * Stops the worker and waits up to the timeout for packets already handed to the module.
    * Returns true if none is still pending. It may be called only once, since the worker reference
    * is cleared.
    */
   public boolean waitForTransmissionsToComplete(Timeout i_timeout)
   {
      g_logger.info("waitForTransmissionsToComplete start " + 
         getNumTransmissionsPending());
      
      assert m_workerThread != null;
      m_workerThread = null;
      m_transmissionFifo.notifyDueToExternalEvent();

      // Wait for sending to finish
      while (!i_timeout.isTimedOut())
      {
         synchronized (m_pendingTransmissions)
         {
            if (!m_pendingTransmissions.isEmpty())
            {
               try
               {
                  // The wait is at least 1 ms, because wait(0) would wait without limit.
                  m_pendingTransmissions.wait(Math.max(1L, i_timeout.getRemainingMillis()));
               }
               catch (InterruptedException ie)
               {
                  assert false;
               }
            }
         }
      
         // The loop ends as soon as the pending list is empty, without waiting out the timeout.
         if (m_pendingTransmissions.isEmpty())
         {
            break;
         }
      }
      
      g_logger.info("waitForTransmissionsToComplete finish");
      
      return !isAnyTransmissionPending();
   }
      
   /**
    * Stops at the first node with a pending transmission.
    */
   private boolean isAnyTransmissionPending()
   {
      // Short circuit while we're doing it
      for (Iterator iter = m_reusableTransmissions.entrySet().iterator(); iter.hasNext();)
      {
         final Map.Entry entry = (Map.Entry)iter.next();
         
         Transmission transmission = (Transmission)entry.getValue();
         
         if (transmission.isAllocated() && transmission.isPending())
         {
            return true;
         }
      }
      
      return false;
   }

   private int getNumTransmissionsPending()
   {
      int returnValue = 0;
      
      for (Iterator iter = m_reusableTransmissions.entrySet().iterator(); iter.hasNext();)
      {
         final Map.Entry entry = (Map.Entry)iter.next();
         
         Transmission transmission = (Transmission)entry.getValue();
         
         if (transmission.isAllocated() && transmission.isPending())
         {
            g_logger.debug("Callback " + ByteUtil.getHexStringFromBytes(transmission.getPacket().getData()));
            ++returnValue;
         }
      }
      
      return returnValue;
   }

   private void notifyTransmissionWasSent(Transmission i_transmission)
   {
      synchronized (m_pendingTransmissions)
      {
         assert m_pendingTransmissions.contains(i_transmission);
         m_pendingTransmissions.remove(i_transmission);
         m_pendingTransmissions.notify();
      }
   }
}
