package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.zwave.IZwaveSerialService;
import com.garnelix.harmony.common.services.ServiceException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * The Class ZwaveModuleServiceProxy is a service proxy which is used as the 
 * communication channel with the Zwave module that will be attached to the hub.
 */
public class ZwaveModuleServiceProxy extends AbstractTcpService implements ITcpChannelReceiver, IZwaveModuleServiceSender, IZwaveSerialService {

    private static final Logger g_logger = Logger.getLogger(ZwaveModuleServiceProxy.class);

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Service Specific Constants
    // ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * TCP Data Packet types sent fro the hub.
     */
    private static final byte Z_WAVE_REQUEST = 0x00;
    private static final byte Z_WAVE_RESPONSE = 0x01;

    /**
     * Max size of a zwave packet sent as a direct TCP packet
     */
    private static final int MAX_Z_WAVE_PACKET_SIZE = 56;
    // //////////////////////////////////////////////////////////////

    /** The node to be used for this zwave proxy. */
    private UdpTcpNode m_node = null;
    /** The member variable is used just to store the last incoming Async packet and its values */
    private Packet m_udpResponsePacket = null;

    /** Tracks incomming data and puts it into proper packets */
    private int m_RequestBufferSize = -1;
    /**
     * Together with the size, this holds one incoming long request. A size of -1 means no request
     * transfer is in progress. The buffer is allocated at exactly the announced size when the
     * header arrives.
     */
    private ByteBuffer m_RequestByteBuffer;

    /**
     * Same scheme as the request buffer, for incoming long responses.
     */
    private int m_ResponseBufferSize = -1;
    private ByteBuffer m_ResponseByteBuffer;

    private IZwaveModuleServiceReceiver m_ZwaveModuleServiceReceiver;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Instantiates a new zwave module service proxy.
     * 
     * @param i_node the i_node to start with
     */
    public ZwaveModuleServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
        super(i_processor);
        m_node = i_node; // Store the node
    }

    /**
     * Returns the version number of this protocol.
     */
    public int getVersion() {
        return 0;
    }

    /**
     * Initiate zwave tcp channel
     */
    public void initiateZwaveTCPChannel() throws ServiceException {
        // Send the packet over UDP
        g_logger.debug("Sending initiate zwave udp packet");
        // Cleared before sending so that a late or stale response to an earlier UDP command is not
        // read as the answer to this one.
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, new InitiateZwaveTcpChannelCommand().getRawBytes());

        // lock the synchObject, and wait 10 sec for an async response
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for TCP init...");
            // Get the return status
            int status = m_udpResponsePacket.getStatus();
            // Status 1 means success. Any other status is wrapped in DeviceException, and 0 is
            // used throughout for no response at all.
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        128,
                        9,
                        new DeviceException(status), false);
            }
            // Otherwise we succeeded
            // Mark this as TCP connected and open the tcp channel to whichever host port we were given;
            m_tcpChannelSender = openTcpChannel(m_node);
            // Registers this proxy so incoming TCP packets reach onTcpPacket.
            m_tcpChannelSender.setTcpChannelReceiver(this);
            return;
        }
        // else never got response.. throw an exception
        throw new ServiceException(2,
                128,
                9,
                new DeviceException(0), false);
    }

    /**
     * Send a zwave packet long style - data > 56 bytes.
     * 
     * @param i_data - data to be sent over to the hub
     * @param i_size - size of the data
     */
    public void sendLongZwaveRequest(byte[] i_data, int i_size) throws ServiceException {
        // Make sure the size we were told is the same as the length of the array buffer we were given
        assert i_data.length == i_size;

        // Send the header packet with the size of the config data..
        g_logger.debug("sending config header");
        SendZwaveRequestHeaderCommand newCommand = new SendZwaveRequestHeaderCommand(i_size);
        // Waits up to 30 seconds for the header reply. popOptionalPacket returns null when nothing
        // arrived, which is reported as DeviceException(0).
        sendTCPPacket(newCommand, true, 30000); // The new asynchObject should be notified by the onTcpPacket method
        byte[] rawHeader = m_tcpResponsePackets.popOptionalPacket();
        if (rawHeader == null) {
            throw new ServiceException(2,
                    129,
                    9,
                    new DeviceException(0), false);
        }
        Packet Ppack = new Packet(rawHeader);
        if (Ppack != null) {
            int status = Ppack.getStatus();
            if (status != 1) {
                // We failed in sending the packet. Throw an exception
                throw new ServiceException(2,
                        129,
                        9,
                        new DeviceException(status), false);
            }
            g_logger.debug("Got zwave header response OK");
        }

        // now we have the config, and a good response back... lets split up the config file
        byte[][] dataBlocks = getChoppedData(i_data, i_size);

        int numberOfBlocks = dataBlocks.length;
        Packet[] packetsToSend = new Packet[numberOfBlocks];

        for (int i = 0; i < numberOfBlocks; i++) {
            packetsToSend[i] = new SendZwaveRequestDataCommand(dataBlocks[i]);
        }

        // if we are,from here on, we can send each of the blocks of data in our buffer
        // We can start sending without waiting for a response (we will get the response in the onTcpPacketMethod)..
        for (int i = 0; i < numberOfBlocks; i++) {
            g_logger.debug("sending zwave data packet #" + i);
            sendTCPPacket(packetsToSend[i], false, 0);
        }

        g_logger.debug("Sending zwave done packet");

        // The done reply carries the receiver's verdict on the whole transfer.
        sendTCPPacket(new SendZwaveRequestDataDoneCommand(), true, 30000);
        byte[] rawDone = m_tcpResponsePackets.popOptionalPacket();
        Ppack = (rawDone == null) ? null : new Packet(rawDone);
        if (Ppack != null) {
            // Successful in sending all the config file data
            g_logger.debug("got long zwave done response OK");
            int status = Ppack.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        140,
                        9,
                        new DeviceException(status), false);
            }
            return;
        }
        throw new ServiceException(2,
                140,
                9,
                new DeviceException(0), false);
    }

    /**
     * Send a zwave response long style - data > 56 bytes.
     * 
     * @param i_data - data to be sent over to the hub
     * @param i_size - size of the data
     */
    public void sendLongZwaveResponse(byte[] i_data, int i_size) throws ServiceException {
        // Make sure the size we were told is the same as the length of the array buffer we were given
        assert i_data.length == i_size;

        // Send the header packet with the size of the config data..
        g_logger.debug("sending config header");
        SendZwaveResponseHeaderCommand newCommand = new SendZwaveResponseHeaderCommand(i_size);
        // Same handshake as the long request, with the response header command.
        sendTCPPacket(newCommand, true, 30000); // The new asynchObject should be notified by the onTcpPacket method
        byte[] rawHeader = m_tcpResponsePackets.popOptionalPacket();
        if (rawHeader == null) {
            throw new ServiceException(2,
                    138,
                    9,
                    new DeviceException(0), false);
        }
        Packet Ppack = new Packet(rawHeader);
        if (Ppack != null) {
            int status = Ppack.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        138,
                        9,
                        new DeviceException(status), false);
            }
            g_logger.debug("Got zwave header response OK");
        }

        // now we have the config, and a good response back... lets split up the config file
        byte[][] dataBlocks = getChoppedData(i_data, i_size);

        int numberOfBlocks = dataBlocks.length;
        Packet[] packetsToSend = new Packet[numberOfBlocks];

        for (int i = 0; i < numberOfBlocks; i++) {
            packetsToSend[i] = new SendZwaveResponseDataCommand(dataBlocks[i]);
        }

        // if we are,from here on, we can send each of the blocks of data in our buffer
        // We can start sending without waiting for a response (we will get the response in the onTcpPacketMethod)..
        for (int i = 0; i < numberOfBlocks; i++) {
            g_logger.debug("sending zwave data packet #" + i);
            sendTCPPacket(packetsToSend[i], false, 0);
        }

        g_logger.debug("Sending zwave done packet");

        // Same handshake as the long request, with the response done command.
        sendTCPPacket(new SendZwaveResponseDataDoneCommand(), true, 30000);
        byte[] rawDone = m_tcpResponsePackets.popOptionalPacket();
        Ppack = (rawDone == null) ? null : new Packet(rawDone);
        if (Ppack != null) {
            // Successful in sending all the config file data
            g_logger.debug("got long zwave done response OK");
            int status = Ppack.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        140,
                        9,
                        new DeviceException(status), false);
            }
            return;
        }
        throw new ServiceException(2,
                140,
                9,
                new DeviceException(0), false);

    }

    /**
     * Send a zwave request short - data up to 56 bytes.
     * 
     * @param i_data - data to be sent over to the hub
     */
    public void sendShortZwaveRequest(byte[] i_data) {
        // The wait flag is false, so no reply is read and no status reaches the caller.
        sendTCPPacket(new SendShortZwaveRequestCommand(i_data), false, 30000);
    }

    /**
     * Send a zwave response short - data up to 56 bytes.
     * 
     * @param i_data - data to be sent over to the hub
     */
    public void sendShortZwaveResponse(byte[] i_data) {
        sendTCPPacket(new SendShortZwaveResponseCommand(i_data), false, 30000);
    }

    /**
     * Send the getNodeId command
     */
    public byte getNodeId() throws ServiceException {
        // Send the packet over UDP
        g_logger.debug("Sending getNodeId command");
        // Reset so only a response to this command can satisfy the wait below.
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, new GetNodeIdCommand());

        // lock the synchObject, and wait 10 sec for an async response
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for getNodeid...");
            // Get the return status
            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        135,
                        9,
                        new DeviceException(status), false);
            }
            // Otherwise we succeeded
            return (byte) m_udpResponsePacket.GetByte(3);
        }
        // else never got response.. throw an exception
        throw new ServiceException(2,
                135,
                9,
                new DeviceException(0), false);
    }

    /**
     * Send the setNodeId command
     */
    public void setNodeId(byte nodeId) throws ServiceException {
        // Send the packet over UDP
        g_logger.debug("Sending setNodeId command");
        // Reset so only a response to this command can satisfy the wait below.
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, new SetNodeIdCommand(nodeId));

        // lock the synchObject, and wait 10 sec for an async response
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for setNodeId...");
            // Get the return status
            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        134,
                        9,
                        new DeviceException(status), false);
            }
            // Otherwise we succeeded
            return;
        }
        // else never got response.. throw an exception
        throw new ServiceException(2,
                134,
                9,
                new DeviceException(0), false);
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.zwave.IZwaveSerialService#getHomeId()
     */
    public int getHomeId() throws ServiceException {
        // send get system info over UDP
        g_logger.debug("Sending getSystemInfo command");
        // Reset so only a response to this command can satisfy the wait below.
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, new GetHomeIdCommand());

        // lock the synchObject, and wait 10 sec for an async response
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for system info...");
            // Get the return status
            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        137,
                        9,
                        new DeviceException(status), false);
            }
            // Otherwise we succeeded
            return (int) m_udpResponsePacket.GetDWordAtByteOffset(3);
        }
        // else never got response.. throw an exception
        throw new ServiceException(2,
                137,
                9,
                new DeviceException(0), false);
    }

    /**
     * Send the setHomeId command
     */
    public void setHomeId(int homeId) throws ServiceException {
        // Send the packet over UDP
        g_logger.debug("Sending setHomeId command");
        // Reset so only a response to this command can satisfy the wait below.
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, new SetHomeIdCommand(homeId));

        // lock the synchObject, and wait 10 sec for an async response
        waitForAsyncPacket(10000);
        if (m_udpResponsePacket != null) {
            g_logger.debug("Got Response udp packet for setHomeId...");
            // Get the return status
            int status = m_udpResponsePacket.getStatus();
            if (status != 1) {
                // We failed in sending the packet.. throw an exception
                throw new ServiceException(2,
                        136,
                        9,
                        new DeviceException(status), false);
            }
            // Otherwise we succeeded
            return;
        }
        // else never got response.. throw an exception
        throw new ServiceException(2,
                136,
                9,
                new DeviceException(0), false);
    }

    public String getZwaveVersionId() throws ServiceException {
        return "";
    }

    /**
     * Handles the zwave related UDP packets.
     * 
     * @param  i_udpSender      -  locator for the sender of the packet
     * @param  i_udpTcpNode     -  node the packet came from
     * @param  i_udpPacketType  -  type of packet we are sending
     * @param  i_data           -  the actual packet data sent from the udp receiver service
     */
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender,
            UdpTcpNode i_udpTcpNode, int i_udpPacketType, com.garnelix.harmony.cappuccino.services.commands.Packet i_data) {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
        if (i_data.isResponse()) {
            // Which tcp command did we respond to?
            switch (i_data.getCommandId()) {
            // These IDs are the same codes the UDP methods of this class pass to ServiceException
            // (128 initiate, 134 to 137 the node and home ID calls). Any other response falls
            // through and returns false.
            case 128:
            case 134:
            case 135:
            case 136:
            case 137: {
                g_logger.debug("Handling response udp packet ");
                // Synch to tcp to get to the lock..  very important
                Object lock = getTcpLock();
                // The stored packet and notify() must happen under the same lock the waiting
                // sender holds. Without it, a response that arrives between the sender's null
                // reset and its wait could be missed, and the sender would time out after 10
                // seconds.
                synchronized (lock) {
                    m_udpResponsePacket = i_data;
                    lock.notify();
                }
                return true;
            }
            }
        } else {
            // Process the COMMAND packet, depending on the type of the COMMAND
            switch (i_data.getCommandId()) {
            case 128: {
                InitiateZwaveTcpChannelCommand command = new InitiateZwaveTcpChannelCommand(i_data.getRawBytes());
                g_logger.debug("Handling request of udp packet COMMAND_INITIATE_ZWAVE_TCP_CHANNEL");

                // First ack the udp packet (send the response)
                sendUdpPacket(i_udpTcpNode, 1, command.makeResponsePacket(1));

                // Open the TCP channel unless it is already open
                if (m_tcpChannelSender == null || (m_tcpChannelSender != null) && !m_tcpChannelSender.isOpen()) {
                    g_logger.debug("Opening TCP Channel");
                    m_tcpChannelSender = openTcpChannel(i_udpTcpNode);
                    m_tcpChannelSender.setTcpChannelReceiver(this);
                }

                break;
            }
            }
        }
        return false;
    }

    /**
     * On tcp packet which means we got a valid data or command packet
     * 
     * @param   i_data   - the tcp packet we received from the hub..
     */
    public void onTcpPacket(byte[] i_data) {
        // Synch to tcp to get to the lock..  very important
        Object lock = getTcpLock();
        // The whole dispatch runs under the TCP lock. The long-transfer buffers are then changed
        // by one packet at a time, and the response push below pairs with a sender blocked on this
        // lock.
        synchronized (lock) {
            // If we get a response, we popup the response to the head and notify, if we get a command, we handle it in this level let the sub class do it
            Packet Ppack = new Packet(i_data);
            g_logger.debug("got tcp packet " + Ppack.toString());
            if (Ppack.isRequest()) {
                // We got a command, decode the command (if there was a response it would have been already handled
                // Based on the command ID, we do different things..
                switch (Ppack.getCommandId()) {
                case 129: {
                    SendZwaveRequestHeaderCommand command = new SendZwaveRequestHeaderCommand(i_data);
                    // Only one long request can be in flight. A second header is refused with
                    // status 2, and the buffer already being filled is kept.
                    if (m_RequestBufferSize != -1) {
                        // we already have a buffer and set the header command status to "bad"
                        sendTCPPacket(command.makeResponsePacket(2));
                        break;
                    }
                    m_RequestBufferSize = command.getSize();
                    if (m_RequestBufferSize > 0) {
                        m_RequestByteBuffer = ByteBuffer.allocate(m_RequestBufferSize);
                        // If its okay, we send from here, the good response
                        sendTCPPacket(command.makeResponsePacket(1));
                    } else {
                        // If its not.. send the bad status
                        sendTCPPacket(command.makeResponsePacket(2));
                    }
                    break;
                }
                case 130: {
                    // keep filling the buffer
                    byte[] candidate = i_data;
                    if (m_RequestByteBuffer != null) {
                        // The first two bytes of each data packet are skipped, as for short
                        // packets. put() advances the position, so blocks are appended in arrival
                        // order. More data than the announced size makes put() throw
                        // BufferOverflowException. Data arriving with no header is dropped.
                        m_RequestByteBuffer.put(candidate, 2, candidate.length - 2);
                    }
                    break;
                }
                case 131: {
                    SendZwaveRequestDataDoneCommand command = new SendZwaveRequestDataDoneCommand(i_data);
                    if (m_RequestByteBuffer != null && m_RequestByteBuffer.hasArray()) {
                        byte[] incoming = m_RequestByteBuffer.array();
                        int sz = incoming.length;
                        if (sz == m_RequestBufferSize) {
                            // If its okay, we send from here, the good response
                            sendTCPPacket(command.makeResponsePacket(1));
                            // The good status is sent before the data is passed on. The buffer and
                            // size are reset afterwards, and only here, so the next header is
                            // accepted.
                            processReadData(Z_WAVE_REQUEST, incoming);

                            // release the memory
                            m_RequestByteBuffer = null; //flag it
                            m_RequestBufferSize = -1;
                        } else {
                            // Status 10 is the failure reply to a done packet. The buffer state is
                            // left as it is.
                            sendTCPPacket(command.makeResponsePacket(10));
                        }
                    } else {
                        // Reached when no header set up a request buffer, for example a done
                        // packet without a header.
                        sendTCPPacket(command.makeResponsePacket(10));
                    }
                    break;
                }
                case 132: {
                    // A short packet carries its payload after a two-byte prefix. For example, a
                    // 10-byte packet gives an 8-byte payload.
                    byte[] zwaveShortData = new byte[i_data.length - 2];
                    System.arraycopy(i_data, 2, zwaveShortData, 0, zwaveShortData.length);

                    processReadData(Z_WAVE_REQUEST, zwaveShortData);
                    break;
                }
                case 133: {
                    // Same layout as a short request, but the payload goes to onResponse.
                    byte[] zwaveShortData = new byte[i_data.length - 2];
                    System.arraycopy(i_data, 2, zwaveShortData, 0, zwaveShortData.length);

                    processReadData(Z_WAVE_RESPONSE, zwaveShortData);
                    break;
                }
                case 138: {
                    SendZwaveRequestHeaderCommand command = new SendZwaveRequestHeaderCommand(i_data);
                    // Only one long response can be in flight. A second header is refused with
                    // status 2 and the current buffer is kept.
                    if (m_ResponseBufferSize != -1) {
                        // we already have a buffer and set the header command status to "bad"
                        sendTCPPacket(command.makeResponsePacket(2));
                        break;
                    }
                    m_ResponseBufferSize = command.getSize();
                    if (m_ResponseBufferSize > 0) {
                        m_ResponseByteBuffer = ByteBuffer.allocate(m_ResponseBufferSize);
                        // If its okay, we send from here, the good response
                        sendTCPPacket(command.makeResponsePacket(1));
                    } else {
                        // If its not.. send the bad status
                        sendTCPPacket(command.makeResponsePacket(2));
                    }
                    break;
                }
                case 139: {
                    // keep filling the buffer
                    byte[] candidate = i_data;
                    if (m_ResponseByteBuffer != null) {
                        // Same rules as request data: skip two bytes, append in order, overflow
                        // past the announced size throws.
                        m_ResponseByteBuffer.put(candidate, 2, candidate.length - 2);
                    }
                    break;
                }
                case 140: {
                    SendZwaveRequestDataDoneCommand command = new SendZwaveRequestDataDoneCommand(i_data);
                    if (m_ResponseByteBuffer != null && m_ResponseByteBuffer.hasArray()) {
                        byte[] incoming = m_ResponseByteBuffer.array();
                        int sz = incoming.length;
                        if (sz == m_ResponseBufferSize) {
                            // If its okay, we send from here, the good response
                            sendTCPPacket(command.makeResponsePacket(1));
                            // Ack first, then hand over, then reset the state so a new response
                            // header can start.
                            processReadData(Z_WAVE_RESPONSE, incoming);
                            // release the memory
                            m_ResponseByteBuffer = null; //flag it
                            m_ResponseBufferSize = -1;
                        } else {
                            sendTCPPacket(command.makeResponsePacket(10));
                        }
                    } else {
                        // Reached when no header set up a response buffer.
                        sendTCPPacket(command.makeResponsePacket(10));
                    }
                    break;
                }
                }
            } else {
                // We got a response, so add the first packet in the queue, and notify the asynch object

                // Add this to the queue of packets that need to be read by the response
                m_tcpResponsePackets.pushPacketAndNotify(i_data);
                lock.notify();
            }
        }
    }

    /**
     * Handler for when the source stops sending
     */
    public void onSourceStoppedSending() {
        g_logger.debug("Got source stopped sending");

    }

    /**
     * The type tag chooses the callback. With no receiver set, the data is only logged and then
     * dropped.
     */
    private void processReadData(byte type, byte[] buffer) {
        if (m_ZwaveModuleServiceReceiver != null) {
            if (type == Z_WAVE_RESPONSE) {
                m_ZwaveModuleServiceReceiver.onResponse(buffer);
            } else if (type == Z_WAVE_REQUEST) {
                m_ZwaveModuleServiceReceiver.onRequest(buffer);
            }
        } else {
            g_logger.debug("ZwaveModuleServiceReceiver is not set");
        }
    }

    /**
     * Send a request to the module. 
     * @param i_request byte buffer of size > 0
     */
    public boolean sendRequest(byte[] i_request) {
        boolean success = true;
        try {
            // Payloads up to and including 56 bytes go as one short packet. For example, 57 bytes
            // takes the header, data and done path. Only a ServiceException from the long path
            // turns into false.
            if (i_request.length > MAX_Z_WAVE_PACKET_SIZE) {
                sendLongZwaveRequest(i_request, i_request.length);
            } else {
                // The short send waits for no status, so this branch always returns true.
                sendShortZwaveRequest(i_request);
            }
        } catch (ServiceException ex) {
            success = false;
        }
        return success;

    }

    /**
     * Set a listener
     * @param i_zwaveModuleServiceReceiver Listener
     */
    public void setZwaveModuleServiceReceiver(IZwaveModuleServiceReceiver i_zwaveModuleServiceReceiver) {
        this.m_ZwaveModuleServiceReceiver = i_zwaveModuleServiceReceiver;
    }

}
