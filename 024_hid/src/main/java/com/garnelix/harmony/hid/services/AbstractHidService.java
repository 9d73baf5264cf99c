package com.garnelix.harmony.hid.services;

import com.garnelix.harmony.common.device.protocol.hid.IHIDReceiver;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.util.OSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects HID packets pushed in by the sender's callback into a queue and hands them to callers
 * that block until a packet arrives or a timeout passes.
 */
public abstract class AbstractHidService extends AbstractService implements IHIDReceiver
{
    /**
     * Default wait in milliseconds for the no-argument read methods, so 20 seconds.
     */
    private static final int TIME_OUT = 20000;

    protected IHIDSender m_HIDSender;

    /**
     * FIFO of received packets; it is also the monitor that readers wait on and that producers
     * notify.
     */
    private final List m_pendingHidPackets = Collections.synchronizedList(new ArrayList());


    public AbstractHidService(IHIDSender i_HIDSender)
    {
        super();
        m_HIDSender = i_HIDSender;
    }


    public int getMaxOutputPayloadSize()
    {
        return m_HIDSender.getMaxOutputPayloadSize();
    }


    public int getMaxInputPayloadSize()
    {
        return m_HIDSender.getMaxInputPayloadSize();
    }


    public void onHIDPacket(byte[] i_data)
    {
        // Adding and notifying under the same lock means a reader that found the queue empty
        // cannot miss this packet.
        synchronized (m_pendingHidPackets) {
            m_pendingHidPackets.add(i_data);
            m_pendingHidPackets.notify();
        }
    }


    public void clearHIDData()
    {
        synchronized (m_pendingHidPackets) {
            m_pendingHidPackets.clear();
            // Wakes a blocked reader so it can see the emptied queue and return null instead of
            // waiting out its timeout.
            m_pendingHidPackets.notify();
        }
    }


    public void sendHIDData(byte[] data)
    {
        // Nothing is sent while the sender is invalid. Registering this object first makes sure
        // the reply reaches onHIDPacket.
        if (m_HIDSender.isValid()) {
            m_HIDSender.setHIDReceiver(this);
            m_HIDSender.sendHIDPacket(data);
        }
    }


    public void sendHIDData(byte[][] data)
    {
        if (m_HIDSender.isValid()) {
            m_HIDSender.setHIDReceiver(this);
            m_HIDSender.sendHIDPackets(data);
        }
    }


    public byte[] getHIDData()
    {
        return getHIDData(TIME_OUT);
    }


    public byte[] getHIDData(int timeout)
    {
        byte[] bytes = getHIDDataContinue(timeout);

        // Unregisters after a single read; use getHIDDataContinue for replies that span several
        // packets.
        resetHIDReceiver();

        return bytes;
    }


    public byte[] getHIDDataContinue()
    {
        return getHIDDataContinue(TIME_OUT);
    }


    public byte[] getHIDDataContinue(int timeout)
    {
        byte[] bytes = null;

        synchronized (m_pendingHidPackets) {
            // Waits at most once, so a wake-up without a packet, a timeout, an interrupt or an
            // invalid sender all lead to a null result.
            if (m_pendingHidPackets.isEmpty() && m_HIDSender.isValid())
                try {
                    m_pendingHidPackets.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            if (!m_pendingHidPackets.isEmpty()) {
                // Takes the oldest packet, so packets come out in arrival order.
                bytes = (byte[]) m_pendingHidPackets.get(0);
                m_pendingHidPackets.remove(0);
            }
        }

        return bytes;
    }


    public void resetHIDReceiver()
    {
        m_HIDSender.setHIDReceiver(null);
    }


    public void selectivePingUnit()
    {
        if (OSUtil.isMacOsx()) {
            pingUnit();
        }
    }


    public void pingUnit()
    {
        IDiagnosticService diagService = (IDiagnosticService) getService(IDiagnosticService.class);
        // Ping once more before reporting a failure
        if ((diagService != null) && (!diagService.pingUDP(1)))
            if (!diagService.pingUDP(1))
                System.out.println("Could not recover thread");
    }
}
