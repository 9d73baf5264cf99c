/*
 * Proxies a Z-Wave module behind a UDP/TCP node. Short configuration commands (node id, home id,
 * channel setup) go over UDP: the receive thread stores each matching reply in m_udpResponsePacket
 * under the TCP lock, and the calling method reads it after waitForAsyncPacket returns. Z-Wave
 * payloads go over TCP. Outgoing payloads longer than 56 bytes are sent as a size header, a run of
 * data chunks and a done packet; shorter ones are sent as one short packet. Incoming requests and
 * responses are reassembled in separate buffers and handed to the registered receiver once the
 * done packet confirms the announced length. initiateZwaveTCPChannel, or an incoming initiate
 * request, opens m_tcpChannelSender and registers this proxy as its receiver.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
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

public class ZwaveModuleServiceProxy extends AbstractTcpService implements
		ITcpChannelReceiver,
		IZwaveModuleServiceSender,
		IZwaveSerialService {
	
	private static final Logger g_logger = Logger.getLogger(ZwaveModuleServiceProxy.class);

	/**
	 * Type tags for processReadData, which uses them to choose between the receiver's onRequest
	 * and onResponse.
	 */
	private static final byte Z_WAVE_REQUEST = 0x00;
	private static final byte Z_WAVE_RESPONSE = 0x01;
    /**
     * sendRequest uses a long transfer above this many bytes. Reassembly also uses it to cap a
     * buffer's starting capacity.
     */
    private static final int MAX_Z_WAVE_PACKET_SIZE = 56;

	private UdpTcpNode m_node = null;
	
	/**
	 * Holds the latest UDP reply matched by attemptToHandleUdpPacket. Each UDP command clears it
	 * first, so null after the wait means no reply came.
	 */
	private Packet m_udpResponsePacket = null;
	
	/**
	 * -1 means no incoming long request is in progress. Otherwise it holds the announced total
	 * size, which blocks a second header with BUSY and is checked against the received length at
	 * done.
	 */
	private int						m_RequestBufferSize = -1;
	/**
	 * Collects the incoming request bytes; its position is the number of payload bytes received so
	 * far.
	 */
	private ByteBuffer 				m_RequestByteBuffer;

	/**
	 * Same role as m_RequestBufferSize, but for incoming long responses. It is tracked separately,
	 * so a request transfer and a response transfer can overlap.
	 */
	private int						m_ResponseBufferSize = -1;
	private ByteBuffer 				m_ResponseByteBuffer;

	private IZwaveModuleServiceReceiver m_ZwaveModuleServiceReceiver;

	public ZwaveModuleServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
		super(i_processor);
		
		m_node = i_node;
	}
	
	public int getVersion() {
		return 0;
	}

	/**
	 * Sends the initiate command over UDP and waits up to DEFAULT_UDP_TIMEOUT for the matching
	 * reply. Only an OK status opens the TCP channel to m_node and makes onTcpPacket its receiver.
	 * No reply raises ServiceException with STATUS_NULL; a non-OK reply raises it with the device
	 * status.
	 */
	public void initiateZwaveTCPChannel() throws ServiceException {
		g_logger.debug("Sending initiate zwave udp packet");
		// Cleared before sending so a reply left over from an earlier command is not taken as this
		// one's.
		m_udpResponsePacket = null;
		
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, new InitiateZwaveTcpChannelCommand().getRawBytes());
		
		waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
		if ( m_udpResponsePacket != null ) {			
			g_logger.debug("Got Response udp packet for TCP init...");
			int status = m_udpResponsePacket.getStatus();
			if ( status != Packet.STATUS_OK) {
				throw new ServiceException(2, 
						Packet.COMMAND_INITIATE_ZWAVE_TCP_CHANNEL,
						9, new DeviceException(status), false);
			}
			
			m_tcpChannelSender = openTcpChannel(m_node);
			m_tcpChannelSender.setTcpChannelReceiver(this);
		} else {
			throw new ServiceException(2, 
					Packet.COMMAND_INITIATE_ZWAVE_TCP_CHANNEL,
					9, new DeviceException(Packet.STATUS_NULL), false);
		}
	}
	
	/**
	 * Sends a header carrying the total size and waits for its reply, then sends every chunk
	 * without waiting, then a done packet whose reply decides success. A missing header reply is
	 * tolerated and the transfer continues. A missing done reply throws with STATUS_NULL.
	 */
	public void sendLongZwaveRequest(byte[] i_data, int i_size) throws ServiceException {
		assert i_data.length == i_size;
		
		g_logger.debug("sending config header");
		sendTCPPacket(new SendZwaveRequestHeaderCommand(i_size), true, Definition.DEFAULT_TCP_TIMEOUT);
		// popOptionalPacket may give null when no reply was queued; toPacket passes that null
		// through.
		Packet responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
		
		if (responsePacket != null) {
			int status = responsePacket.getStatus();
			if (status != Packet.STATUS_OK) {
				throw new ServiceException(2, 
						Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER,
						9, new DeviceException(status), false);
			}
			
			g_logger.debug("Got zwave header response OK");
		}
					
		// Each chunk becomes one data command; the array is built first so all chunks go out back
		// to back.
		byte[][] bytes = getChoppedData(i_data, i_size);		
		int numberOfPackets = bytes.length;
		Packet[] outputPackets = new Packet[numberOfPackets];
		for (int packetIndex = 0; packetIndex < numberOfPackets; ++packetIndex) {
			outputPackets[packetIndex] = new SendZwaveRequestDataCommand(bytes[packetIndex]);
		}
		
		// Send all packets
			for (int index = 0; index < numberOfPackets; ++index) {
				g_logger.debug("sending zwave data packet #" + index);
				// Chunks are sent with the wait flag off. The device's verdict on the whole
				// transfer arrives only with the done reply.
				sendTCPPacket(outputPackets[index], false, 0);
			}
			
			g_logger.debug("Sending zwave done packet");
			sendTCPPacket(new SendZwaveRequestDataDoneCommand(), true, Definition.DEFAULT_TCP_TIMEOUT);
			
			responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
			
			if (responsePacket != null) {
				g_logger.debug("got long zwave done response OK");
				int status = responsePacket.getStatus();
				if (status != Packet.STATUS_OK) {
					throw new ServiceException(2, 
							140,
							9, new DeviceException(status), false);
				}
			} else {
				throw new ServiceException(2, 
						140,
						9, new DeviceException(Packet.STATUS_NULL), false);
			}
	}
	
	/**
	 * Mirrors sendLongZwaveRequest using the response command classes. Done-phase failures report
	 * COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE.
	 */
	public void sendLongZwaveResponse(byte[] i_data, int i_size) throws ServiceException {
		assert i_data.length == i_size;
		
		g_logger.debug("sending config header");
		sendTCPPacket(new SendZwaveResponseHeaderCommand(i_size), true, Definition.DEFAULT_TCP_TIMEOUT);
		Packet responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
		
		if (responsePacket != null) {
			int status = responsePacket.getStatus();
			if (status != Packet.STATUS_OK) {
				throw new ServiceException(2, 
						Packet.COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER,
						9, new DeviceException(status), false);
			}
			
			g_logger.debug("Got zwave header response OK");
		}
					
		byte[][] bytes = getChoppedData(i_data, i_size);		
		int numberOfPackets = bytes.length;
		Packet[] outputPackets = new Packet[numberOfPackets];
		for (int packetIndex = 0; packetIndex < numberOfPackets; ++packetIndex) {
			outputPackets[packetIndex] = new SendZwaveResponseDataCommand(bytes[packetIndex]);
		}
		
		// Send all packets
		
			for (int index = 0; index < numberOfPackets; ++index) {				
				g_logger.debug("sending zwave data packet #" + index);
				sendTCPPacket(outputPackets[index], false, 0);
			}
			
			g_logger.debug("Sending zwave done packet");
			sendTCPPacket(new SendZwaveResponseDataDoneCommand(), true, Definition.DEFAULT_TCP_TIMEOUT);
			
			responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
			
			if (responsePacket != null) {
				g_logger.debug("got long zwave done response OK");
				int status = responsePacket.getStatus();
				if (status != Packet.STATUS_OK) {
					throw new ServiceException(2, 
							Packet.COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE,
							9, new DeviceException(status), false);
				}
			} else {
				throw new ServiceException(2, 
						Packet.COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE,
						9, new DeviceException(Packet.STATUS_NULL), false);
			}			
	}
	
	/**
	 * Sent with the wait flag off, so no reply is read and no failure is reported to the caller.
	 */
	public void sendShortZwaveRequest(byte[] i_data) {	
		sendTCPPacket(new SendShortZwaveRequestCommand(i_data), false, Definition.DEFAULT_TCP_TIMEOUT);
	}

	public void sendShortZwaveResponse(byte[] i_data) {
		sendTCPPacket(new SendShortZwaveResponseCommand(i_data), false, Definition.DEFAULT_TCP_TIMEOUT);
	}
	
	/**
	 * Uses the same UDP round trip as initiateZwaveTCPChannel. With an OK status, the node id is
	 * the value read by GetByte(3) on the reply, cast to byte.
	 */
	public byte getNodeId() throws ServiceException {
    	g_logger.debug("Sending getNodeId command");
    	m_udpResponsePacket = null;

		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, 
			new GetNodeIdCommand());
    
        waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
        if ( m_udpResponsePacket != null ) {            
            g_logger.debug("Got Response udp packet for getNodeid...");
            int status = m_udpResponsePacket.getStatus();
            if ( status != Packet.STATUS_OK) {
                
                throw new ServiceException(2, 
                        Packet.COMMAND_GET_NODE_ID,
                        9, new DeviceException(status), false);
            }
            
            return (byte)m_udpResponsePacket.GetByte(3);
        } else {
            throw new ServiceException(2, 
                    Packet.COMMAND_GET_NODE_ID,
                    9, new DeviceException(Packet.STATUS_NULL), false);
        }
	
	}
	
    /**
     * UDP round trip with no return value; a missing reply or a non-OK status throws
     * ServiceException.
     */
    public void setNodeId(byte nodeId) throws ServiceException {
    	g_logger.debug("Sending setNodeId command");
    	m_udpResponsePacket = null;

		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, 
			new SetNodeIdCommand(nodeId));
    
        waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
        if ( m_udpResponsePacket != null ) {            
            g_logger.debug("Got Response udp packet for setNodeId...");
            int status = m_udpResponsePacket.getStatus();
            if ( status != Packet.STATUS_OK) {                
                
                	throw new ServiceException(2, 
                			Packet.COMMAND_SET_NODE_ID,
                			9, new DeviceException(status), false);
            }
            
        } else {
            throw new ServiceException(2, 
            		Packet.COMMAND_SET_NODE_ID,
            		9, new DeviceException(Packet.STATUS_NULL), false);
        }
    }
    
    /**
     * On an OK reply, the home id is the 32-bit word read at byte offset 3 of the reply.
     */
    public int getHomeId() throws ServiceException {
    	g_logger.debug("Sending getSystemInfo command");
    	m_udpResponsePacket = null;

		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, 
			new GetHomeIdCommand());
    
        waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
        if ( m_udpResponsePacket != null ) {            
            g_logger.debug("Got Response udp packet for system info...");
            int status = m_udpResponsePacket.getStatus();
            if ( status != Packet.STATUS_OK) {                
                
                	throw new ServiceException(2, 
                			Packet.COMMAND_GET_HOME_ID,
                			9, new DeviceException(status), false);
            }
            
            return m_udpResponsePacket.GetDWordAtByteOffset(3);
        } else {
            throw new ServiceException(2, 
            		Packet.COMMAND_GET_HOME_ID,
            		9, new DeviceException(Packet.STATUS_NULL), false);
        }
    
    }
    
    public void setHomeId(int homeId) throws ServiceException {
    	g_logger.debug("Sending setHomeId command");
    	m_udpResponsePacket = null;

		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, 
			new SetHomeIdCommand(homeId));
    
        waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
        if ( m_udpResponsePacket != null ) {            
            g_logger.debug("Got Response udp packet for setHomeId...");
            int status = m_udpResponsePacket.getStatus();
            if ( status != Packet.STATUS_OK) {                
                
                	throw new ServiceException(2, 
                			Packet.COMMAND_SET_HOME_ID,
                			9, new DeviceException(status), false);
            }
            
        } else {
            throw new ServiceException(2, 
            		Packet.COMMAND_SET_HOME_ID,
            		9, new DeviceException(Packet.STATUS_NULL), false);
        }
    }
    
    /**
     * Makes two UDP round trips to read the current ids, and sends SetTempHomeNodeId only if
     * either one differs. Example: wanted home 0x1234 and node 5, current 0x1234 and 5, so nothing
     * is sent; wanted node 6 instead, so the command is sent. Exceptions from either read
     * propagate before anything is sent.
     */
    public void setTempHomeNodeIdCommand(int homeId, byte nodeId) throws ServiceException {
    	// Skip sending when neither the home id nor the node id changes
    	int currentHomeId = getHomeId();
    	byte currentNodeId = getNodeId();
    	if (homeId == currentHomeId && nodeId == currentNodeId) {
    		if (g_logger.isDebugEnabled()) {
    			g_logger.debug("The home id " + homeId + " doesn't need to change!");
    		}
    	} else {
	    	if (g_logger.isDebugEnabled()) {
	    		g_logger.debug("Sending setTempHomeNodeId command. The NewHomeId is " + homeId + " and CurrentHomeId is " + currentHomeId);
	    	}
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, 
				new SetTempHomeNodeIdCommand(homeId, nodeId));
	
	        waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
	        if ( m_udpResponsePacket != null ) {            
	            g_logger.debug("Got Response udp packet for setTempHomeNodeId...");
	            int status = m_udpResponsePacket.getStatus();
	            if ( status != Packet.STATUS_OK) {                
	                throw new ServiceException(2, 
	                		142,
	                		9, new DeviceException(status), false);
	            }            
	        } else {
	            throw new ServiceException(2, 
	            		142,
	            		9, new DeviceException(Packet.STATUS_NULL), false);
	        }
    	}
    }
    
    public String getZwaveVersionId() throws ServiceException {
    	return "";
    }
    
	/**
	 * Called for each incoming UDP packet. A response to one of the five listed commands is
	 * stored, the waiter is notified and true is returned. Every other response returns false.
	 * Among requests, only the initiate command is acted on, and the method returns false for
	 * every request, including that one.
	 */
	@Override
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType,
			Packet i_data) {
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
		if (i_data.isResponse()) {
			switch (i_data.getCommandId()) {
			case Packet.COMMAND_INITIATE_ZWAVE_TCP_CHANNEL:
			case Packet.COMMAND_SET_NODE_ID:
			case Packet.COMMAND_GET_NODE_ID:
			case Packet.COMMAND_SET_HOME_ID:
			case Packet.COMMAND_GET_HOME_ID:
				g_logger.debug("Handling response udp packet ");
				// Java requires holding the monitor to call notify, so the store and the wake-up
				// both happen inside the synchronized block.
				Object lock = getTcpLock();
				synchronized(lock) {
					m_udpResponsePacket = i_data;
					lock.notify();
				}
				return true;
			default:
				return false;
			}
		} else {
			switch (i_data.getCommandId()) {
			case Packet.COMMAND_INITIATE_ZWAVE_TCP_CHANNEL:
				InitiateZwaveTcpChannelCommand commandInitiateZwaveTcpChannel = 
					new InitiateZwaveTcpChannelCommand(i_data.getRawBytes());
				g_logger.debug("Handling request of udp packet COMMAND_INITIATE_ZWAVE_TCP_CHANNEL");
				// The OK reply is sent before the channel check, so the peer is acknowledged even
				// when a channel already exists.
				sendUdpPacket(i_udpTcpNode, Definition.UDP_PACKET_TYPE_NORMAL, 
						commandInitiateZwaveTcpChannel.makeResponsePacket(Packet.STATUS_OK));
				
				// Opens a channel only when there is none or it is closed, so a repeated initiate
				// keeps the open channel.
				if (m_tcpChannelSender == null || !m_tcpChannelSender.isOpen()) {
					g_logger.debug("Opening TCP Channel");
					m_tcpChannelSender = openTcpChannel(i_udpTcpNode);
					m_tcpChannelSender.setTcpChannelReceiver(this);
				}
				
				break;
			default:
				break;
			}
			
			return false;
		}
	}
	
	/**
	 * Runs with the TCP lock held. Requests drive reassembly or deliver short payloads. Every
	 * non-request packet is queued on m_tcpResponsePackets, where the sending methods collect it
	 * with popOptionalPacket.
	 */
	public void onTcpPacket( byte[] i_data) {	
		Object lock = getTcpLock();		
		synchronized(lock) {
			Packet responsePacket = new Packet(i_data);
			g_logger.debug("got tcp packet " + responsePacket.toString());
		    if(responsePacket.isRequest()) {
		    	switch (responsePacket.getCommandId()) {
				case Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER:
						SendZwaveRequestHeaderCommand commandSendZwaveRequestHeader = 
							new SendZwaveRequestHeaderCommand(i_data);
						// Reject the header while a previous transfer is still in progress
						if (m_RequestBufferSize != -1) {
							// The pending state lasts until a done packet or an overflow resets
							// m_RequestBufferSize to -1.
							sendTCPPacket(commandSendZwaveRequestHeader.makeResponsePacket(Packet.STATUS_BUSY));
							break;
						}
						int size = commandSendZwaveRequestHeader.getSize();

						if (size > 0) {
							m_RequestBufferSize = size;
							// Starts with at most 56 bytes of capacity and lets appendChunk grow
							// it. Example: a size of 200 starts at capacity 56; a size of 30
							// starts at 30.
							m_RequestByteBuffer = ByteBuffer.allocate(Math.min(size, MAX_Z_WAVE_PACKET_SIZE));
							sendTCPPacket(commandSendZwaveRequestHeader.makeResponsePacket(Packet.STATUS_OK));
						} else {
							// A zero or negative size is answered with status 2 and leaves the
							// state unchanged.
							sendTCPPacket(commandSendZwaveRequestHeader.makeResponsePacket(2));	
						}
						break;
				case Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA:
					byte[] bytes = i_data;
					// Data that arrives without an accepted header is ignored and gets no reply.
					if (m_RequestByteBuffer != null) {
						m_RequestByteBuffer = appendChunk(m_RequestByteBuffer, m_RequestBufferSize, bytes);
						// appendChunk returns null on overflow. Dropping the buffer and resetting
						// the size lets a new header in; a later done packet is then answered
						// BAD_DATA_LENGTH.
						if (m_RequestByteBuffer == null) {
							g_logger.debug("Zwave request data exceeds announced size, dropping transfer");
							m_RequestBufferSize = -1;
						}
					}
					break;
						
				case Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE:
						SendZwaveRequestDataDoneCommand commandDataDone = 
								new SendZwaveRequestDataDoneCommand(i_data);
					if (m_RequestByteBuffer != null && m_RequestByteBuffer.hasArray()) {
						// appendChunk caps capacity at the announced size, so when the length
						// matches, the backing array is exactly the payload.
						byte[] payload = m_RequestByteBuffer.array();
						int length = m_RequestByteBuffer.position();
						// A short transfer gets BAD_DATA_LENGTH and is discarded. Both outcomes
						// reset the state so the next header is accepted.
						if (length == m_RequestBufferSize) {
							sendTCPPacket(commandDataDone.makeResponsePacket(Packet.STATUS_OK));
							// The OK reply goes out before the receiver runs.
							processReadData(Z_WAVE_REQUEST, payload);
							
							// Cleanup
							m_RequestByteBuffer = null;
							m_RequestBufferSize = -1;
						} else {
							sendTCPPacket(commandDataDone.makeResponsePacket(
									Packet.STATUS_BAD_DATA_LENGTH));
							m_RequestByteBuffer = null;
							m_RequestBufferSize = -1;
						}
					} else {
						sendTCPPacket(commandDataDone.makeResponsePacket(
								Packet.STATUS_BAD_DATA_LENGTH));
						// No transfer was in progress, so there is nothing to reset.
						break;
					}
					
					break;
					
				case Packet.COMMAND_SEND_SHORT_ZWAVE_REQUEST:
					// A short packet's payload is everything after its first two bytes. Example: a
					// 10-byte packet yields an 8-byte payload.
					byte[] sendShortZwaveRequestBytes = new byte[i_data.length - 2];
					System.arraycopy(i_data, 2, sendShortZwaveRequestBytes, 0, i_data.length - 2);
					processReadData(Z_WAVE_REQUEST, sendShortZwaveRequestBytes);
					break;
					
				case Packet.COMMAND_SEND_SHORT_ZWAVE_RESPONSE:
					byte[] sendShortZwaveResponseBytes = new byte[i_data.length - 2];
					System.arraycopy(i_data, 2, sendShortZwaveResponseBytes, 0, i_data.length - 2);
					processReadData(Z_WAVE_RESPONSE, sendShortZwaveResponseBytes);
					break;
					
				case Packet.COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER:
					// The header is parsed with the request header class, but BUSY is decided by
					// m_ResponseBufferSize, independent of any request transfer.
					SendZwaveRequestHeaderCommand commandSendZwaveResponseHeader = 
						new SendZwaveRequestHeaderCommand(i_data);
					// Reject the header while a previous transfer is still in progress
					if (m_ResponseBufferSize != -1) {
						sendTCPPacket(commandSendZwaveResponseHeader.makeResponsePacket(Packet.STATUS_BUSY));
						break;
					}
					int responseSize = commandSendZwaveResponseHeader.getSize();

					if (responseSize > 0) {
						m_ResponseBufferSize = responseSize;
						m_ResponseByteBuffer = ByteBuffer.allocate(Math.min(responseSize, MAX_Z_WAVE_PACKET_SIZE));
						sendTCPPacket(commandSendZwaveResponseHeader.makeResponsePacket(Packet.STATUS_OK));
					} else {
						sendTCPPacket(commandSendZwaveResponseHeader.makeResponsePacket(2));	
					}
					break;
					
				case Packet.COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA:
					byte[] responseDataBytes = i_data;
					if (m_ResponseByteBuffer != null) {
						m_ResponseByteBuffer = appendChunk(m_ResponseByteBuffer, m_ResponseBufferSize, responseDataBytes);
						if (m_ResponseByteBuffer == null) {
							g_logger.debug("Zwave response data exceeds announced size, dropping transfer");
							m_ResponseBufferSize = -1;
						}
					}
					break;
				
				case Packet.COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE:
					// Parsed with the request done-command class; its reply goes back for the
					// response transfer.
					SendZwaveRequestDataDoneCommand commandResponseDataDone = 
							new SendZwaveRequestDataDoneCommand(i_data);
				if (m_ResponseByteBuffer != null && m_ResponseByteBuffer.hasArray()) {
					byte[] responePayload = m_ResponseByteBuffer.array();
					int responseLength = m_ResponseByteBuffer.position();
					if (responseLength == m_ResponseBufferSize) {
						sendTCPPacket(commandResponseDataDone.makeResponsePacket(Packet.STATUS_OK));
						processReadData(Z_WAVE_RESPONSE, responePayload);
						
						// Cleanup
						m_ResponseByteBuffer = null;
						m_ResponseBufferSize = -1;
					} else {
						sendTCPPacket(commandResponseDataDone.makeResponsePacket(
								Packet.STATUS_BAD_DATA_LENGTH));
						m_ResponseByteBuffer = null;
						m_ResponseBufferSize = -1;
					}
				} else {
					sendTCPPacket(commandResponseDataDone.makeResponsePacket(
							Packet.STATUS_BAD_DATA_LENGTH));
				}			
					
				break;
				default:
					break;
		    	}
			} else {
				// Non-request packets are replies to this side's own sends; the sending method
				// picks them up after its timed send.
				m_tcpResponsePackets.pushPacketAndNotify(i_data);
				lock.notify();
			}
		}
	}
	
	public void onSourceStoppedSending() {
		g_logger.debug("Got source stopped sending");
	}
	
	/**
	 * Strips the two-byte prefix of a data packet and appends the rest. It returns null if the
	 * packet is shorter than two bytes or the chunk would pass totalSize. When space runs out, it
	 * doubles the capacity, raises it to at least what is needed, and caps it at totalSize.
	 * Example: for totalSize 200 with 50-byte chunks, capacity goes 56, then min(200, max(112,
	 * 100)) = 112 at the second chunk, then 200 at the third.
	 */
	private static ByteBuffer appendChunk(ByteBuffer buffer, int totalSize, byte[] data) {
		int length = data.length - 2;
		if (length < 0 || length > totalSize - buffer.position()) {
			return null;
		}
		if (length > buffer.remaining()) {
			int capacity = Math.min(totalSize, Math.max(buffer.capacity() * 2, buffer.position() + length));
			ByteBuffer grown = ByteBuffer.allocate(capacity);
			// flip makes the copy take exactly the bytes written so far (0 to position) into the
			// new buffer.
			buffer.flip();
			grown.put(buffer);
			buffer = grown;
		}
		buffer.put(data, 2, length);
		return buffer;
	}
	
	private static Packet toPacket(byte[] i_data) {
		return i_data == null ? null : new Packet(i_data);
	}
	
	/**
	 * With no receiver set, the payload is dropped after a debug log.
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
	
	//////////////////////////////////////
	// From IZwaveModuleServiceSender
	@Override
	public boolean sendRequest(byte[] i_request) {
		// Payloads longer than 56 bytes take the long path, so exactly 56 goes short. A
		// ServiceException becomes false; the short path never returns false.
		try {
		if (i_request.length > MAX_Z_WAVE_PACKET_SIZE) {
			sendLongZwaveRequest(i_request, i_request.length);
		} else {
			sendShortZwaveRequest(i_request);
		}
		} catch (ServiceException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps a single receiver; a later call replaces the earlier one.
	 */
	@Override
	public void setZwaveModuleServiceReceiver(IZwaveModuleServiceReceiver i_zwaveModuleServiceReceiver) {
		m_ZwaveModuleServiceReceiver = i_zwaveModuleServiceReceiver;
	}
}
