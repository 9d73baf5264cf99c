package com.garnelix.harmony.cognac.services;

import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.packetparser.IPacketListener;
import com.garnelix.harmony.cognac.packetparser.IPacketParser;
import com.garnelix.harmony.cognac.packetparser.LTCPParser;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpReceiver;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.services.ServiceManager;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Service manager for communicating with a Harmony unit over a TCP channel. It
 * separates out packets by service, and allows listeners to be registered for
 * each service (if interested).
 */
public class ServiceTcpManager extends ServiceManager {
    /**
     * class log
     */
    private static Logger LOGGER = Logger.getLogger(ServiceTcpManager.class);

    /**
     * the low level parser which takes bytes from the device and parses them
     * into packets
     */
    private IPacketParser m_Parser;

    /**
     * bytes are sent down this api
     */
    private ITcpSender m_TcpSender;

    /**
     * bytes are fed to the low level parser using this api
     */
    private ITcpReceiver m_TcpReceiver;

    /**
     * Initialize the service manager.
     * 
     * @param i_tcpSender
     *            the tcpSender used to send bytes to the unit to which this
     *            service manager is connected
     */
    public ServiceTcpManager(ITcpSender i_tcpSender) {
        // The order matters. The parser must exist before TcpReceiver registers on it. The
        // receiver is handed to the sender last, so incoming bytes can only reach a fully built
        // parser and listener.
        m_TcpSender = i_tcpSender;
        m_Parser = new LTCPParser();
        m_TcpReceiver = new TcpReceiver(m_Parser);
        m_TcpSender.setTcpReceiver(m_TcpReceiver);
    }

    /**
     * Private class which receives all the bytes arriving from an
     * ITcpDeviceChannel. These bytes are pushed into a low level parser which
     * pulls out valid Cognac packets, and notifies the listeners.
     */
    private class TcpReceiver implements ITcpReceiver,
            IPacketListener {

        /**
         * @param i_parser
         *            the low level parser this class forwards all tcp bytes to
         */
        private TcpReceiver(IPacketParser i_parser) {
            // Registering here ties this receiver to the parser for its whole life. It is never
            // removed.
            i_parser.addPacketListener(this);
        }

        /**
         * Pass the bytes into the low level parser. Not much happens here
         * Responsibility is given to the lower level parser to create the
         * packets
         * 
         * @param i_data
         *            bytes to forward on to the lower level parser
         * 
         * @see com.garnelix.harmony.common.device.protocol.usblan.ITcpReceiver#onTcpPacket(byte)
         */
        public void onTcpPacket(byte i_data) {
            // Bytes are fed one at a time. When a packet completes, newPacketArrived is called
            // from the parser's fireNewPacketArrived, on this same thread.
            m_Parser.addByte(i_data);
        }

        /**
         * Clear buffer data of the LTCP parsed
         * 
         * @see com.garnelix.harmony.common.device.protocol.usblan.ITcpReceiver#clearBuffer()
         */
        public void clearBuffer() {
            m_Parser.clearBuffer();
        }

        /**
         * A packet was created, now create a real TCP packet from the raw
         * parser packet, and call on the interested services
         * 
         * @param i_parser
         *            the parser generating the packet
         * 
         * @see com.garnelix.harmony.cognac.packetparser.IPacketListener#newPacketArrived(com.garnelix.harmony.cognac.packetparser.IPacketParser)
         */
        public void newPacketArrived(IPacketParser i_parser) {
            // take the rawBytes from the low level parser, and create a packet
            // object
            byte[] rawBytes = i_parser.popPacket();
            // popPacket removes the bytes from the parser. Each completed packet is turned into a
            // Packet exactly once.
            Packet tcpPacket = new Packet(rawBytes);
            LOGGER.debug("Got packet: " + tcpPacket.toString());

            // give the packet to the interested service
            Iterator serviceIt = getServices().iterator();
            // Delivery stops at the first service that accepts the packet, so the order returned
            // by getServices decides which service wins. A packet that no service accepts is
            // dropped.
            while (serviceIt.hasNext()) {
                Object candidateService = serviceIt.next();
                // Services that are not ITcpService never see TCP packets.
                if (candidateService instanceof ITcpService) {
                    ITcpService tcpService = (ITcpService) candidateService;

                    // ask each service if they are interested in the packet
                    if (tcpService.attemptToHandlePacket(tcpPacket)) {
                        // found an interested service, stop trying to feed
                        // services
                        break;
                    }
                }
            }
        }
    }
}
