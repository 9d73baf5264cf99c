/*
 * Client-side proxy for a node's diagnostic commands, split over two transports. UDP commands
 * (opening the diagnostic TCP channel, echo, ping, reset) clear m_udpResponsePacket, send, and
 * then wait. attemptToHandleUdpPacket stores a matching response in that field and notifies the
 * TCP lock. TCP commands (echo, ping, memory read and write, checksum) go through sendTCPPacket
 * and take replies from the inherited m_tcpResponsePackets queue, which onTcpPacket fills under
 * the same lock. initiateDiagnosticTcpChannel has to succeed before any TCP command, because it
 * opens the channel and registers this object as the channel's receiver.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class DiagnosticServiceProxy extends AbstractTcpService implements IDiagnosticService, ITcpChannelReceiver {

    private static Logger g_logger = Logger
            .getLogger(DiagnosticServiceProxy.class);

    /**
     * Node that every UDP command and the TCP channel are addressed to; set once by the
     * constructor.
     */
    private UdpTcpNode m_node = null;

    /**
     * Last UDP response accepted by attemptToHandleUdpPacket. Each UDP command nulls it before
     * sending, so a null after the wait means no reply arrived in time.
     */
    private Packet m_udpResponsePacket = null;

    /**
     * The processor goes to the superclass, which provides the send, wait and channel helpers used
     * below.
     */
    public DiagnosticServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
        super(i_processor);
        m_node = i_node;
    }

    @Override
    public void initiateDiagnosticTcpChannel() throws ServiceException {

        int i = 0;

        // Up to three attempts, each waiting 10000 for a reply. Only silence leads to a retry; a
        // reply with a bad status throws at once.
        for (i = 0; i < 3; i++) {

            g_logger.debug("Sending initiate diagnostic tcp channel udp packet");

            // Clearing before the send keeps a reply left over from an earlier UDP command from
            // being taken as this one's.
            m_udpResponsePacket = null;

            sendUdpPacket(m_node, 1,
                    new InitiateDiagnosticTcpChannelCommand().getRawBytes());

            // need to wait for the response packet
            waitForAsyncPacket(10000);

            if (m_udpResponsePacket != null) {
                g_logger
                        .debug("Got Response udp packet for diagnostic TCP init...");

                // A status of 1 is success; any other status is wrapped in the DeviceException so
                // the caller sees the node's code.
                if (m_udpResponsePacket.getStatus() != 1) {
                    throw new ServiceException(
                            2,
                            16,
                            3,
                            new DeviceException(m_udpResponsePacket.getStatus()), false);
                }

                // open our own TCP channel to the node and receive its packets here
                m_tcpChannelSender = this.openTcpChannel(m_node);

                // Registering this object routes incoming TCP packets to onTcpPacket, which fills
                // m_tcpResponsePackets. Without it, every TCP command would find the queue empty.
                m_tcpChannelSender.setTcpChannelReceiver(this);

                return;
            }
            g_logger.info("Retry " + (i + 1));
        }

        // Reached only after three attempts with no reply; DeviceException(0) marks that no status
        // was received.
        throw new ServiceException(
                2,
                16,
                3, new DeviceException(
                        0), false);
    }

    @Override
    public byte[] echoUDP(byte[] data) throws ServiceException {
        g_logger.debug("Sending echoUDP command");

        // Same clear, send and wait pattern as the channel setup, but with a single attempt and no
        // retry.
        m_udpResponsePacket = null;

        sendUdpPacket(m_node, 1,
                new EchoUdpCommand(data));

        // need to wait for the response packet
        waitForAsyncPacket(10000);

        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for echoUDP info...");

            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                throw new ServiceException(
                        2,
                        17,
                        3, new DeviceException(
                                status), false);
            }

            // For example, an 8-byte response yields its last 5 bytes.
            return m_udpResponsePacket.getBytes(3, m_udpResponsePacket.getNumBytes() - 3); // the echoed data follows the status
        } else
            throw new ServiceException(2,
                    17,
                    3, new DeviceException(
                            0), false);
    }

    @Override
    public boolean pingUDP(final int trips) {
        g_logger.debug("Sending pingUDP command");

        // Each trip is a getSystemInfo round trip through the system service, not a
        // PingUdpCommand. The first ServiceException ends the loop with false. A trips value of
        // zero or less returns true without contacting the node.
        for (int i = 0; i < trips; i++) {
            try {
                ISystemService systemService = (ISystemService) getService(ISystemService.class);
                // just use getsysteminfo
                systemService.getSystemInfo();
            } catch (ServiceException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a real PingUdpCommand; its reply is captured by the command id 18 case in
     * attemptToHandleUdpPacket.
     */
    protected void pingUDP() throws ServiceException {
        g_logger.debug("Sending pingUDP command");

        m_udpResponsePacket = null;

        sendUdpPacket(m_node, 1,
                new PingUdpCommand());

        // need to wait for the response packet
        waitForAsyncPacket(10000);

        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for echoUDP info...");

            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                throw new ServiceException(
                        2,
                        18,
                        3, new DeviceException(
                                m_udpResponsePacket.getStatus()), false);
            }
        } else
            throw new ServiceException(2,
                    18,
                    3, new DeviceException(
                            0), false);
    }

    @Override
    public byte[] echoTCP(byte[] data) throws ServiceException {
        g_logger.debug("Sending echoTCP command, data = " + data.toString());

        // Requests that expect a reply pass true with a 30000 wait. Only the write-memory data
        // packets pass false and 0.
        sendTCPPacket(new EchoTcpCommand(data), true, 30000);

        // An empty queue after the send is treated as no reply and reported as DeviceException(0).
        Packet responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null) {
            int status = responsePacket.getStatus();
            if (status != 1) {
                throw new ServiceException(
                        2,
                        19,
                        3, new DeviceException(
                                status), false);
            }

            return responsePacket.getBytes(3, responsePacket.getNumBytes() - 3); // the echoed data follows the status
        } else
            throw new ServiceException(2,
                    19,
                    3, new DeviceException(
                            0), false);
    }

    @Override
    public void pingTCP(int trips) throws ServiceException {
        g_logger.debug("Sending pingTCP command");

        sendTCPPacket(new PingTcpCommand(), true, 30000);

        Packet responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());

        if (responsePacket != null) {
            int status = responsePacket.getStatus();
            if (status != 1) {
                throw new ServiceException(
                        2,
                        20,
                        3, new DeviceException(
                                responsePacket.getStatus()), false);
            }
        } else
            throw new ServiceException(2,
                    20,
                    3, new DeviceException(
                            0), false);

    }

    @Override
    public byte[] readMemory(IProgressContext progressContext, int startAddress,
            int size) throws ServiceException {
        g_logger.debug("Sending ReadMemoryHeader command");

        // The header announces the range. Its reply carries only a status, and the memory itself
        // arrives in later data packets.
        sendTCPPacket(new ReadMemoryHeaderCommand(startAddress, size), true,
                30000);

        Packet responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null) {
            int status = responsePacket.getStatus();

            if (status != 1) {
                throw new ServiceException(
                        2,
                        21,
                        3, new DeviceException(
                                responsePacket.getStatus()), false);
            }

            // The buffer has exactly the requested size; dataFilled counts the bytes copied into
            // it so far.
            byte[] data = new byte[size];
            int dataFilled = 0;
            // Clearing drops anything already queued, so the loop reads only packets that arrive
            // after the header exchange.
            m_tcpResponsePackets.clear();

            while (true) {
                g_logger.debug("waiting for read memory data packet...");

                // need to wait for a response packet
                if (m_tcpResponsePackets.isEmpty())
                    waitForAsyncPacket(30000);

                // If the queue is still empty after the 30000 wait, the read fails with
                // DeviceException(7) instead of looping forever.
                if (!m_tcpResponsePackets.isEmpty()) {

                    responsePacket =new Packet(m_tcpResponsePackets.popOptionalPacket());

                    // Command id 22 carries data, 23 ends the transfer, and any other id aborts
                    // with DeviceException(9).
                    switch (responsePacket.getCommandId()) {
                    case 22:
                        g_logger.debug("Got read memory data packet");

                        ReadMemoryDataCommand parsedReadMemoryDataCommand = new ReadMemoryDataCommand(
                                responsePacket.getBytes(2, responsePacket.getNumBytes() - 2)); // the data past the type and command bytes

                        byte[] cmdBytes = parsedReadMemoryDataCommand.getData();

                        // A node sending more bytes than requested is rejected before the copy, so
                        // the array bounds are never exceeded.
                        if ((dataFilled + cmdBytes.length) > size) {
                            g_logger.error("Got too much data from Read Memory!!!");
                            throw new ServiceException(
                                    2,
                                    22,
                                    3,
                                    new DeviceException(
                                            10), false);
                        }

                        ByteUtil.copyMemoryPortion(data, dataFilled, cmdBytes, 0, cmdBytes.length);

                        dataFilled += cmdBytes.length;

                        // The break leaves only the switch, and the while loop goes on to the next
                        // packet. Example: size 100 with chunks of 40, 40 and 20. After 40 and 80
                        // the loop continues. At 100 the code falls into the done case and returns
                        // without waiting for a separate done packet.
                        if (dataFilled < size) {
                            break; // more data packets follow
                        }
                        // falls through to the done handling
                    case 23:
                        g_logger.debug("Got read memory done packet");

                        // A done packet that arrives early, for example at 80 of 100 bytes, fails
                        // with DeviceException(10). With size 0, a done packet returns an empty
                        // array.
                        if (dataFilled != size) {
                            g_logger
                                    .error("Didn't get enough data from Read Memory!!!");
                            throw new ServiceException(
                                    2,
                                    23,
                                    3,
                                    new DeviceException(10), false);
                        }

                        return data;
                    default:
                        throw new ServiceException(
                                2,
                                0,
                                3, new DeviceException(
                                        9), false);
                    }

                } else {
                    g_logger.debug("Did not get packet!!!");

                    throw new ServiceException(
                            2,
                            21,
                            3, new DeviceException(
                                    7), false);

                }
            }
        } else
            throw new ServiceException(2,
                    21,
                    3, new DeviceException(
                            0), false);
    }

    @Override
    public void writeMemory(IProgressContext progressContext, int startAddress,
            int size, byte[] data) throws ServiceException {

        // Checked only when the JVM runs with assertions enabled; otherwise a mismatch goes
        // unnoticed here.
        assert data.length == size;

        // write memory header packet
        g_logger.debug("sending write memory header");

        sendTCPPacket(new WriteMemoryHeaderCommand(size), true,
                30000);

        // The header reply's status must be 1 before any data is sent; a failing status aborts the
        // write.
        Packet responsePacket = new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null) {
            assert responsePacket.getStatus() == 1;

            if (responsePacket.getStatus() != 1) {
                throw new ServiceException(
                        2,
                        24,
                        3, new DeviceException(
                                responsePacket.getStatus()), false);
            }

            g_logger.debug("Got write memory header response OK");
        }

        // write memory packets
        // chop them up

        byte[][] bytes = getChoppedData(data, size);

        int numberOfPackets = bytes.length;
        // All packets are built before any is sent, so building them cannot leave the node with a
        // partial transfer.
        Packet writeMemoryPackets[] = new Packet[numberOfPackets];

        for (int i = 0; i < numberOfPackets; i++)
            writeMemoryPackets[i] = new WriteMemoryDataCommand(bytes[i]);

        // send each packet
        for (int i = 0; i < numberOfPackets; i++) {
            g_logger.debug("sending write memory data packet #" + i);

            // Data packets are sent without waiting for replies. The node's verdict on the whole
            // transfer comes only from the done command's reply.
            sendTCPPacket(writeMemoryPackets[i], false, 0);
        }

        g_logger.debug("Sending write memory done packet");

        sendTCPPacket(new WriteMemoryDoneCommand(), true, 30000);

        // Only the done reply decides success; a missing reply is reported as DeviceException(0).
        responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null) {
            g_logger.debug("got write memory done response OK");

            int status = responsePacket.getStatus();
            if (status != 1) {
                throw new ServiceException(
                        2,
                        26,
                        3, new DeviceException(
                                responsePacket.getStatus()), false);
            }
        } else
            throw new ServiceException(2,
                    26,
                    3, new DeviceException(
                            0), false);
    }

    @Override
    public void reset() throws ServiceException {
        g_logger.debug("Sending reset command");

        // UDP rather than TCP, so reset does not depend on the diagnostic TCP channel being open.
        // Its reply is matched by the command id 27 case.
        m_udpResponsePacket = null;

        sendUdpPacket(m_node, 1,
                new ResetCommand());

        // need to wait for the response packet
        waitForAsyncPacket(10000);

        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for reset..");

            int status = m_udpResponsePacket.getStatus();

            if (status != 1) {
                throw new ServiceException(
                        2,
                        27,
                        3, new DeviceException(
                                status), false);
            }
        } else
            throw new ServiceException(2,
                    27,
                    3, new DeviceException(
                            0), false);
    }

    @Override
    public void resetUSB() throws ServiceException {
    }

    @Override
    public int calculateChecksum(int startAddress, int size, int seed)
            throws ServiceException {
        g_logger.debug("Sending calculate checksum packet, seed = " + seed);

        sendTCPPacket(new CalculateChecksumCommand(startAddress, size, seed),
                true, 30000);

        // The reply holds a status followed by the checksum word, both read from the queue that
        // onTcpPacket fills.
        Packet responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null) {
            int status = responsePacket.getStatus();
            if (status == 1) {
                // The checksum is the word at byte offset 3, just after the status, and is
                // returned as is.
                int checksum = responsePacket.GetWordAtByteOffset(3);

                g_logger.debug("Got checksum, value = " + checksum);

                return checksum;
            }

            throw new ServiceException(
                    2,
                    28,
                    3, new DeviceException(
                            responsePacket.getStatus()), false);
        }
        // Reached only when no reply was queued; a reply with a bad status throws above with the
        // node's code.
        throw new ServiceException(2,
                28,
                3, new DeviceException(
                        0), false);

    }

    @Override
    public void resetTestFlags() throws ServiceException {
    }

    @Override
    public void invalidateTestFirmware() throws ServiceException {
    }

    /**
     * Receives each packet from the TCP channel that initiateDiagnosticTcpChannel opened. It
     * queues the raw bytes under the TCP lock and wakes a thread waiting on that lock, so the
     * command methods above find the reply in m_tcpResponsePackets.
     */
    @Override
    public void onTcpPacket(byte[] i_data) {
        Object myTcpLock = getTcpLock();
        synchronized (myTcpLock) {
            // Byte 1 holds the command id, and the assertion checks it against the command in
            // progress only when assertions are enabled. The packet is queued either way.
            assert getCurrentCommand() == i_data[1];
            m_tcpResponsePackets.pushPacketAndNotify((i_data));
            myTcpLock.notify();
        }
    }

    @Override
    public void onSourceStoppedSending() {
        g_logger.debug("Got source stopped sending");
    }

    /**
     * Always reports version 0, whatever the node is.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Picks out UDP responses with command ids 16, 17, 18 and 27, the four UDP commands this proxy
     * sends. Each is stored in m_udpResponsePacket and a thread waiting on the TCP lock is woken.
     * Returning true marks the packet as handled.
     */
    @Override
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender,
            UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {

        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

        // Requests and other non-response packets are never stored, so they cannot satisfy a
        // waiting UDP command.
        if (i_data.isResponse()) {
            switch (i_data.getCommandId()) {
            case 17:
                g_logger
                        .debug("Handling udp response packet COMMAND_UDP_ECHO");
                Object myTcpLock = getTcpLock();
                synchronized (myTcpLock) {
                    m_udpResponsePacket = i_data;
                    myTcpLock.notify();
                }
                return true;
            case 18:
                g_logger
                        .debug("Handling udp response packet COMMAND_UDP_ECHO");
                Object myTcpLock2 = getTcpLock();
                synchronized (myTcpLock2) {
                    m_udpResponsePacket = i_data;
                    myTcpLock2.notify();
                }
                return true;
            case 27:
                g_logger.debug("Handling udp response packet COMMAND_RESET");
                Object myTcpLock3 = getTcpLock();
                synchronized (myTcpLock3) {
                    m_udpResponsePacket = i_data;
                    myTcpLock3.notify();
                }
                return true;
            case 16:
                g_logger
                        .debug("Handling udp response packet COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL");
                Object myTcpLock4 = getTcpLock();
                synchronized (myTcpLock4) {
                    m_udpResponsePacket = i_data;
                    myTcpLock4.notify();
                }
                return true;
            }

        }
        // Returning false leaves the packet unhandled by this proxy.
        return false;
    }
}
