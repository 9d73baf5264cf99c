/*
 * Connects a TCP sender to a packet parser and hands each complete packet to the registered
 * services. Incoming bytes go from the sender to the inner receiver and into the parser. The
 * parser then calls back to the receiver as a listener, which pops the packet, wraps it in a
 * Packet and dispatches it.
 */
package com.garnelix.harmony.cognac.services;

import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.packetparser.IPacketListener;
import com.garnelix.harmony.cognac.packetparser.IPacketParser;
import com.garnelix.harmony.cognac.packetparser.LTCPParser;
import com.garnelix.harmony.cognac.services.remoteapi.RemoteAPIServiceProxy;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpReceiver;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.services.ServiceManager;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Service manager. Manages all service clients running and dispatches packets
 * received over TCP.
 *
 */
public class ServiceTcpManager extends ServiceManager {

    private static Logger LOGGER = Logger.getLogger(ServiceTcpManager.class);
    private ITcpSender m_TcpSender;
    private ITcpReceiver m_TcpReceiver;
    private IPacketParser m_Parser;

    public ServiceTcpManager(ITcpSender i_TcpSender) {

        m_TcpSender = i_TcpSender;
        m_Parser = new LTCPParser();
        m_TcpReceiver = new TcpReceiver(m_Parser);
        // Done last, so the receiver handed to the sender already has its parser and its listener
        // registration in place.
        m_TcpSender.setTcpReceiver(m_TcpReceiver);
    }

    private class TcpReceiver implements ITcpReceiver, IPacketListener {

        private TcpReceiver(IPacketParser i_Parser) {
            i_Parser.addPacketListener(this);
        }

        public void onTcpPacket(byte i_data) {
            m_Parser.addByte(i_data);
        }

        public void clearBuffer() {
            m_Parser.clearBuffer();
        }

        public void newPacketArrived(IPacketParser i_Parser) {
            // Popped at once, on the thread that fed the final byte, so each notification consumes
            // the packet it announced.
            byte[] data = i_Parser.popPacket();
            Packet packet = new Packet(data);
            LOGGER.debug("Received packet: " + packet.toString());

            if (!isAPIMode()) {

                // The first ITcpService whose attemptToHandlePacket returns true ends the search,
                // and later services never see the packet. If none accepts it, the packet is
                // dropped after the debug log.
                for (Iterator iterator = getServices().iterator(); iterator.hasNext();) {
                    Object object = iterator.next();
                    if (object instanceof ITcpService) {
                        ITcpService service = (ITcpService) object;
                        if (service.attemptToHandlePacket(packet)) {
                            LOGGER.debug("Packet processed by " + service.getClass().toString());
                            return;
                        }
                    }
                }
            } else {

                // In API mode only the remote API proxy is offered the packet, and its result is
                // ignored. Nothing happens if that service is not registered.
                ITcpService service = (ITcpService) getService(RemoteAPIServiceProxy.class);
                if (service != null) {
                    service.attemptToHandlePacket(packet);
                    LOGGER.debug("Packet processed by RemoteAPIServiceProxy");
                }
            }


        }
    }
}
