/*
 * Routes incoming UDP packets to the registered services. The constructor registers the manager as
 * the processor's UDP receiver. Each packet is then wrapped as a Packet and offered in turn to
 * each service that implements ITcpService, until one accepts it.
 */
package com.garnelix.harmony.cappuccino.services;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.services.ServiceManager;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class ServiceTcpManager extends ServiceManager implements IUdpReceiver {
    private static Logger g_logger = Logger.getLogger(ServiceTcpManager.class);
    private UdpTcpProcessor m_processor = null;

    /**
     * A null processor is accepted, but then the manager is not registered as a UDP receiver here.
     */
    public ServiceTcpManager(UdpTcpProcessor i_processor) {
        m_processor = i_processor;
        if (m_processor != null) {
            m_processor.setUdpReceiver(this);
        }
    }

    public void onUdpPacket(UdpTcpNode i_node, int i_udpPacketType, byte[] i_data) {
        Packet packet = Packet.newPacket(i_data);

        g_logger.debug("Got udp packet: " + packet.toString());

        Iterator it = getServices().iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (!(object instanceof ITcpService)) {
                continue;
            }

            ITcpService service = (ITcpService) object;
            // The first service that returns true claims the packet, and later services never see
            // it; if none accepts it, the packet is dropped after logging.
            if (service.attemptToHandleUdpPacket(null, i_node, i_udpPacketType, packet)) {
                break;
            }
        }
    }
}
