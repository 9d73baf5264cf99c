/*
 * Runs diagnostic commands against one device node, using UDP datagrams to set up the diagnostic
 * channel, echo, ping and reset, and a TCP channel for echo, ping, memory reads and writes and
 * checksums. Each UDP request clears m_udpResponsePacket, sends, then waits on the shared TCP lock
 * until attemptToHandleUdpPacket stores a matching response and notifies that lock. Incoming TCP
 * frames reach onTcpPacket, which queues them in m_tcpResponsePackets under the same lock. TCP
 * replies arrive there only after initiateDiagnosticTcpChannel has opened the channel and
 * registered this object as its receiver. A status of 1 means success; any other status becomes a
 * DeviceException carrying that status, and a missing reply becomes DeviceException(0).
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

    private static Logger g_logger = Logger.getLogger(DiagnosticServiceProxy.class);
    /**
     * Device node that every UDP request and the TCP channel are addressed to, fixed at
     * construction.
     */
    private UdpTcpNode m_node = null;
    /**
     * Latest UDP response accepted by attemptToHandleUdpPacket, written under the TCP lock; null
     * after a request is sent means no reply has come yet.
     */
    private Packet m_udpResponsePacket = null;

    public DiagnosticServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
        super(i_processor);
        m_node = i_node;
    }

    /**
     * Sends the setup datagram up to three times, waiting after each one. A reply with status
     * other than 1 throws at once without another try; if all three waits pass without a reply,
     * DeviceException(0) is thrown.
     */
    public void initiateDiagnosticTcpChannel() throws ServiceException {
        int retry;
        for (retry = 0; retry < 3; retry++) {
            g_logger.debug("Sending initiate diagnostic tcp channel udp packet");
            // Cleared before each send so a reply left over from an earlier command or attempt is
            // not taken as the answer to this one.
            m_udpResponsePacket = null;
            sendUdpPacket(m_node, 1, (new InitiateDiagnosticTcpChannelCommand()).getRawBytes());
            waitForAsyncPacket(10000);
            if (m_udpResponsePacket != null) {
                g_logger.debug("Got Response udp packet for diagnostic TCP init...");
                if (m_udpResponsePacket.getStatus() != 1)
                    throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
                // Registering this object as receiver is what routes later TCP frames into
                // onTcpPacket and so into m_tcpResponsePackets, which every TCP method reads.
                m_tcpChannelSender = openTcpChannel(m_node);
                m_tcpChannelSender.setTcpChannelReceiver(this);
                return;
            }
            g_logger.info((new StringBuffer()).append("Retry ").append(retry + 1).toString());
        }

        throw new ServiceException(new DeviceException(0));
    }

    /**
     * Sends the pattern by UDP and returns the reply's bytes after the first three. A reply that
     * is not status 1 throws with that status, and no reply throws DeviceException(0).
     */
    public byte[] echoUDP(byte pattern[])
            throws ServiceException {
        g_logger.debug("Sending echoUDP command");
        EchoUdpCommand echoUdpCommand = new EchoUdpCommand(pattern);
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, echoUdpCommand);
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for echoUDP info...");
            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                throw new ServiceException(new DeviceException(status));
            }
            return m_udpResponsePacket.getBytes(3, m_udpResponsePacket.getNumBytes() - 3); // the echoed data follows the status
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    /**
     * Sends no ping datagram; it fetches system info through ISystemService once per trip and
     * returns false at the first ServiceException. With trips of 0 or less no call is made and the
     * result is true.
     */
    public boolean pingUDP(int trips) {
        g_logger.debug("Sending pingUDP command");
        for (int index = 0; index < trips; index++)
            try {
                ISystemService systemService = (ISystemService) getService(com.garnelix.harmony.common.device.services.system.ISystemService.class);
                systemService.getSystemInfo();
            } catch (ServiceException e) {
                return false;
            }

        return true;
    }

    /**
     * Single UDP round trip with PingUdpCommand; it returns normally only when a reply with status
     * 1 arrives within the wait.
     */
    protected void pingUDP() throws ServiceException {
        g_logger.debug("Sending pingUDP command");
        m_udpResponsePacket = null;
        Packet packet = new PingUdpCommand();
        sendUdpPacket(m_node, 1, packet);
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for echoUDP info...");
            int status = m_udpResponsePacket.getStatus();
            if (status != 1)
                throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    /**
     * Sends the echo over TCP with a wait limit of 30000, then takes the first queued frame; an
     * empty queue after the send means no reply and throws DeviceException(0).
     */
    public byte[] echoTCP(byte pattern[])
            throws ServiceException {
        g_logger.debug((new StringBuffer()).append("Sending echoTCP command, data = ").append(pattern.toString()).toString());
        EchoTcpCommand echoTcpCommand = new EchoTcpCommand(pattern);
        sendTCPPacket(echoTcpCommand, true, 30000);
        Packet responseCmd = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responseCmd != null) {
            int status = responseCmd.getStatus();
            if (status != 1)
                throw new ServiceException(new DeviceException(responseCmd.getStatus()));
            return responseCmd.getBytes(3, responseCmd.getNumBytes() - 3); // the echoed data follows the status
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    /**
     * Sends one PingTcpCommand and checks the status of the first queued reply.
     */
    public void pingTCP(int trips)
            throws ServiceException {
        g_logger.debug("Sending pingTCP command");
        PingTcpCommand pingTcpCommand = new PingTcpCommand();
        sendTCPPacket(pingTcpCommand, true, 30000);
        Packet responseCmd = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responseCmd != null) {
            int status = responseCmd.getStatus();
            if (status != 1)
                throw new ServiceException(new DeviceException(responseCmd.getStatus()));
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    /**
     * Sends a read header, checks its reply, then collects data frames with command id 22 into a
     * buffer of size bytes until a frame with id 23 ends the transfer. Any other id throws
     * DeviceException(9), a wait with no frame throws 7, and too many or too few bytes throw 10.
     * Example: size 100 with chunks of 60 and 40 then id 23 returns all 100 bytes; a further
     * 10-byte chunk would make 110 and throw.
     */
    public byte[] readMemory(IProgressContext progressContext, final int startAddr, final int size)
            throws ServiceException {
        g_logger.debug("Sending ReadMemoryHeader command");
        sendTCPPacket(new ReadMemoryHeaderCommand(startAddr, size), true, 30000);
        Packet responseCmd = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responseCmd != null) {
            int status = responseCmd.getStatus();
            if (status != 1)
                throw new ServiceException(new DeviceException(responseCmd.getStatus()));
            byte buff[] = new byte[size];
            int offset = 0;
            // Emptied so that only frames arriving after the header reply are parsed as memory
            // data.
            m_tcpResponsePackets.clear();
            boolean done = false;
            while (!done) {
                g_logger.debug("waiting for read memory data packet...");
                // Waits only when the queue is empty, because several data frames may already be
                // queued from one earlier wake-up.
                if (m_tcpResponsePackets.isEmpty())
                    waitForAsyncPacket(30000);
                if (m_tcpResponsePackets.isEmpty()) {
                    g_logger.debug("Did not get packet!!!");
                    throw new ServiceException(new DeviceException(7));
                }
                responseCmd = new Packet(m_tcpResponsePackets.popOptionalPacket());
                switch (responseCmd.getCommandId()) {
                    case 22: {
                        g_logger.debug("Got read memory data packet");
                        ReadMemoryDataCommand readMemoryDataCommand = new ReadMemoryDataCommand(responseCmd.getBytes(2, responseCmd.getNumBytes() - 2)); // the data past the type and command bytes
                        byte bytes[] = readMemoryDataCommand.getData();
                        // Checked before copying so a device sending extra data cannot write past
                        // the end of buff.
                        if (offset + bytes.length > size) {
                            g_logger.error("Got too much data from Read Memory!!!");
                            throw new ServiceException(new DeviceException(10));
                        }
                        ByteUtil.copyMemoryPortion(buff, offset, bytes, 0, bytes.length);
                        offset += bytes.length;
                        break;
                    }
                    case 23:
                        done = true;
                        break;
                    default:
                        throw new ServiceException(new DeviceException(9));
                }
            }
            g_logger.debug("Got read memory done packet");
            // A done frame that arrives early leaves offset below size, so a short read is
            // reported instead of returning a partly filled buffer.
            if (offset != size) {
                g_logger.error("Didn't get enough data from Read Memory!!!");
                throw new ServiceException(new DeviceException(10));
            }
            return buff;
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    /**
     * Three phases: a header with the size and a waited reply, every data packet sent without
     * waiting, then a done packet whose reply status decides success.
     */
    public void writeMemory(IProgressContext progressContext, final int addr, final int size, byte buff[])
            throws ServiceException {
        assert buff.length == size;
        Packet responseCmd = null;
        g_logger.debug("sending write memory header");
        Packet cmdWriteMemoryHeader = new WriteMemoryHeaderCommand(size);
        sendTCPPacket(cmdWriteMemoryHeader, true, 30000);
        responseCmd = new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responseCmd != null) {
            assert responseCmd.getStatus() == 1;
            if (responseCmd.getStatus() != 1) {
                throw new ServiceException(new DeviceException(responseCmd.getStatus()));
            }
            g_logger.debug("Got write memory header response OK");
        }
        // Splits buff into one byte array per data packet; each row becomes one
        // WriteMemoryDataCommand.
        byte pktData[][] = getChoppedData(buff, size);
        int numPackets = pktData.length;
        Packet writeMemoryPackets[] = new Packet[numPackets];
        int currentPacket = 0;
        // All data packets are built before any is sent, so a failure while building them happens
        // before data goes out.
        while (currentPacket < numPackets) {
            writeMemoryPackets[currentPacket] = new WriteMemoryDataCommand(pktData[currentPacket]);
            currentPacket++;
        }
        currentPacket = 0;
        while (currentPacket < numPackets) {
            g_logger.debug((new StringBuffer()).append("sending write memory data packet #").append(currentPacket).toString());
            // Sent with no wait and no per-packet reply check; only the done packet's reply
            // reports whether the write succeeded.
            sendTCPPacket(writeMemoryPackets[currentPacket], false, 0);
            currentPacket++;
        }
        g_logger.debug("Sending write memory done packet");
        Packet cmdWriteMemoryDone = new WriteMemoryDoneCommand();
        sendTCPPacket(cmdWriteMemoryDone, true, 30000);
        responseCmd = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responseCmd != null) {
            g_logger.debug("got write memory done response OK");
            if (responseCmd.getStatus() != 1) {
                throw new ServiceException(new DeviceException(responseCmd.getStatus()));
            }
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    /**
     * Asks the device to reset by UDP; its reply, command id 27, is accepted by
     * attemptToHandleUdpPacket.
     */
    public void reset() throws ServiceException {
        g_logger.debug("Sending reset command");
        Packet packet = new ResetCommand();
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, packet);
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for reset..");
            int status = m_udpResponsePacket.getStatus();
            if (status != 1)
                throw new ServiceException(new DeviceException(status));
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    public void resetUSB() throws ServiceException {
    }

    /**
     * Asks the device to checksum size bytes from addr starting from seed, and returns the word
     * read at byte offset 3 of the reply, just after the status.
     */
    public int calculateChecksum(int addr, int size, int seed) throws ServiceException {
        g_logger.debug((new StringBuffer()).append("Sending calculate checksum packet, seed = ").append(seed).toString());
        CalculateChecksumCommand cmdCalccksum = new CalculateChecksumCommand(addr, size, seed);
        sendTCPPacket(cmdCalccksum, true, 30000);
        Packet responseCmd = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responseCmd != null) {
            int status = responseCmd.getStatus();
            if (status != 1)
                throw new ServiceException(new DeviceException(responseCmd.getStatus()));
            int csk = responseCmd.GetWordAtByteOffset(3);
            g_logger.debug((new StringBuffer()).append("Got checksum, value = ").append(csk).toString());
            return csk;
        } else {
            throw new ServiceException(new DeviceException(0));
        }
    }

    public void resetTestFlags() throws ServiceException {
    }

    public void invalidateTestFirmware() throws ServiceException {
    }

    /**
     * Called from the TCP channel for each incoming frame. The assertion compares byte 1 of the
     * frame with the command in progress, and the notify under the lock wakes a thread waiting for
     * a reply.
     */
    public void onTcpPacket(byte buff[]) {
        Object lock = getTcpLock();
        synchronized (lock) {
            assert getCurrentCommand() == buff[1];
            m_tcpResponsePackets.pushPacketAndNotify(buff);
            lock.notify();
        }
    }

    /**
     * Only logs; no waiting request is woken or failed here.
     */
    public void onSourceStoppedSending() {
        g_logger.debug("Got source stopped sending");
    }

    /**
     * Always reports version 0.
     */
    public int getVersion() {
        return 0;
    }

    /**
     * Claims only response packets whose command id is 16, 17, 18 or 27, storing each as the
     * current UDP response and waking the waiting request; returning true marks the packet
     * handled. Requests, and responses with other ids, return false and leave the stored response
     * unchanged.
     */
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_node, int i_udpPacketType, Packet i_packet) {
        g_logger.debug((new StringBuffer()).append("Attempting to handle UDP packet: ").append(i_packet.toString()).toString());
        if (i_packet.isResponse()) {
            switch (i_packet.getCommandId()) {
                case 16: {
                    g_logger.debug("Handling udp response packet COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL");
                    Object lock = getTcpLock();
                    synchronized (lock) {
                        // Set while holding the lock, which is the same lock the sending thread
                        // waits on, so its null check after waking sees this packet.
                        m_udpResponsePacket = i_packet;
                        lock.notify();
                    }
                    return true;
                }

                case 17: {
                    g_logger.debug("Handling udp response packet COMMAND_UDP_ECHO");
                    Object lock = getTcpLock();
                    synchronized (lock) {
                        m_udpResponsePacket = i_packet;
                        lock.notify();
                    }
                    return true;
                }

                case 18: {
                    g_logger.debug("Handling udp response packet COMMAND_UDP_ECHO");
                    Object lock = getTcpLock();
                    synchronized (lock) {
                        m_udpResponsePacket = i_packet;
                        lock.notify();
                    }
                    return true;
                }

                case 27: {
                    g_logger.debug("Handling udp response packet COMMAND_RESET");
                    Object lock = getTcpLock();
                    synchronized (lock) {
                        m_udpResponsePacket = i_packet;
                        lock.notify();
                    }
                    return true;
                }

                default:
                    return false;
            }
        }
        return false;
    }


}
