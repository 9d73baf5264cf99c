/*
 * Relays Z-wave traffic between this host and a remote UdpTcpNode, acting as the client that sends
 * requests and as the service that receives them. Control commands such as channel setup, node id
 * and home id go over UDP. Each one clears m_udpResponsePacket, sends the command and waits;
 * attemptToHandleUdpPacket stores the reply and notifies the TCP lock, and the caller then checks
 * its status. Z-wave payloads go over the TCP channel that initiateZwaveTCPChannel, or an incoming
 * initiate request, opens. Payloads of up to MAX_Z_WAVE_PACKET_SIZE bytes go in one packet; longer
 * ones go as a header, a run of chopped data packets and a done packet. onTcpPacket reassembles
 * these into per-direction buffers and hands finished payloads to the registered
 * IZwaveModuleServiceReceiver, while queueing non-request TCP packets for the sender waiting on
 * them.
 */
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

/*
Proxy class for z-wave.  It passes the z-wave data down in a TCP channel.
Since the structure of z-wave calls does not match the "request/response" model we'll have to pass
the callbacks up to the device module and receive the requests down from the device module   

*/
public class ZwaveModuleServiceProxy extends AbstractTcpService implements ITcpChannelReceiver,
		IZwaveModuleServiceSender, IZwaveSerialService {
	private final static Logger g_logger = Logger.getLogger(ZwaveModuleServiceProxy.class);

	/**
	 * These tags are used only inside processReadData, to choose between onRequest and onResponse
	 * on the receiver.
	 */
	private static final byte Z_WAVE_REQUEST = 0;
	private static final byte Z_WAVE_RESPONSE = 1;
	/**
	 * Size threshold used by sendRequest: a 56-byte request is sent as one short packet, while a
	 * 57-byte request takes the header/data/done path.
	 */
	private static final int MAX_Z_WAVE_PACKET_SIZE = 56;

	/**
	 * Remote node that every UDP command and the client-side TCP channel are aimed at.
	 */
	private UdpTcpNode m_node = null;
	/**
	 * Holds the last UDP response accepted by attemptToHandleUdpPacket. Each UDP command sets it
	 * to null before sending, so a reply left over from an earlier command is not read as this
	 * command's answer.
	 */
	private Packet m_udpResponsePacket = null;

	/**
	 * A value of -1 means no long request transfer is in progress. Any other value is the size
	 * taken from the last request header, and a further header is refused with status 2 until the
	 * done step resets it.
	 */
	private int m_RequestBufferSize = -1;
	/**
	 * Reassembly buffer for a long request, allocated at exactly the announced size. Putting more
	 * bytes into it than that capacity throws BufferOverflowException.
	 */
	private ByteBuffer m_RequestByteBuffer;

	/**
	 * Same bookkeeping as m_RequestBufferSize, kept separately so that a long response can be
	 * assembled while a long request is also in progress.
	 */
	private int m_ResponseBufferSize = -1;
	private ByteBuffer m_ResponseByteBuffer;

	/**
	 * Stays null until setZwaveModuleServiceReceiver is called; until then processReadData only
	 * logs and drops incoming payloads.
	 */
	private IZwaveModuleServiceReceiver m_ZwaveModuleServiceReceiver;

	public ZwaveModuleServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
		super(i_processor);
		m_node = i_node;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	// /////////////////////
	// Part 1 - client side
	// /////////////////////

	@Override
	public void initiateZwaveTCPChannel() throws ServiceException {
		g_logger.debug("Sending initiate zwave udp packet");
		m_udpResponsePacket = null;
		// The handshake goes over UDP first, because no TCP channel exists yet to carry it.
		sendUdpPacket(m_node, 1,
				new InitiateZwaveTcpChannelCommand().getRawBytes());
		// The reply arrives on another thread through attemptToHandleUdpPacket. If
		// m_udpResponsePacket is still null after this wait, the command has timed out and is
		// reported as DeviceException(0).
		waitForAsyncPacket(10000);
		if (m_udpResponsePacket != null) {
			g_logger.debug("Got Response udp packet for TCP init...");
			int status = m_udpResponsePacket.getStatus();
			// Any status other than 1 is raised as a DeviceException carrying that status.
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}

		// open tcp channel
		m_tcpChannelSender = openTcpChannel(m_node);
		// Registering this object routes incoming TCP packets to onTcpPacket. Without it, no
		// acknowledgements would be queued, and the long sends would find no response packets.
		m_tcpChannelSender.setTcpChannelReceiver(this);
	}

	@Override
	public void sendLongZwaveRequest(byte[] i_data, int i_size) throws ServiceException {
		// send header packet
		assert(i_data.length == i_size);

		g_logger.debug("sending config header");
		SendZwaveRequestHeaderCommand shc = new SendZwaveRequestHeaderCommand(i_size);
		// The acknowledgement for the header is queued by onTcpPacket into m_tcpResponsePackets
		// and read back by popOptionalResponsePacket.
		sendTCPPacket(shc, true, 30000);
		// A missing header response is tolerated and the transfer goes on. A bad status aborts it
		// before any data is sent.
		Packet headerResponsePacket = popOptionalResponsePacket();
		if (headerResponsePacket != null) {
			int status = headerResponsePacket.getStatus();

			// bad status?  bail
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
			g_logger.debug("Got zwave header response OK");
		}

		// TODO: handle problem on missing response to header
		byte[][] zwaveDataPacketsAsBytes = getChoppedData(i_data, i_size);
		// Now that we know what our header should be - we can send out our data
		int numZwaveDataPackets = zwaveDataPacketsAsBytes.length;
		// Every data command is built before any is sent, so a failure while building one leaves
		// nothing half-transmitted.
		Packet[] zwaveDataPackets = new Packet[numZwaveDataPackets];
		for (int i = 0; i < numZwaveDataPackets; i++) {
			zwaveDataPackets[i] = new SendZwaveRequestDataCommand(zwaveDataPacketsAsBytes[i]);
		}

		// go ahead and send the data...
		for (int i = 0; i < numZwaveDataPackets; i++) {
			g_logger.debug("sending zwave data packet #" + i);
			// Data packets are sent with false and a timeout of 0, and no response is popped for
			// them. Only the header and done steps have their status checked.
			sendTCPPacket(zwaveDataPackets[i], false, 0);
		}

		// Send done packet and wait for answer
		g_logger.debug("Sending zwave done packet");
		SendZwaveRequestDataDoneCommand sdc = new SendZwaveRequestDataDoneCommand();
		// The done acknowledgement is the one that confirms the whole transfer.
		sendTCPPacket(sdc, true, 30000);
		headerResponsePacket = popOptionalResponsePacket();
		// bad status? bail
		if (headerResponsePacket != null) {
			g_logger.debug("got long zwave done response OK");
			int status = headerResponsePacket.getStatus();
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
		} else {
			// Unlike the header step, a missing done response counts as a failure and is raised as
			// DeviceException(0).
			throw new ServiceException(new DeviceException(0));
		}
	}

	@Override
	public void sendLongZwaveResponse(byte[] i_data, int i_size) throws ServiceException {
		// send header packet
		assert(i_data.length == i_size);

		g_logger.debug("sending config header");
		// Mirrors sendLongZwaveRequest step for step, but builds the response header, data and
		// done command classes instead of the request ones.
		SendZwaveResponseHeaderCommand shc = new SendZwaveResponseHeaderCommand(i_size);
		sendTCPPacket(shc, true, 30000);
		Packet headerResponsePacket = popOptionalResponsePacket();
		if (headerResponsePacket != null) {
			int status = headerResponsePacket.getStatus();

			// bad status? bail
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
			g_logger.debug("Got zwave header response OK");
		}

		// TODO: handle problem on missing response to header
		byte[][] zwaveDataPacketsAsBytes = getChoppedData(i_data, i_size);
		// Now that we know what our header should be - we can send out our data
		int numZwaveDataPackets = zwaveDataPacketsAsBytes.length;
		Packet[] zwaveDataPackets = new Packet[numZwaveDataPackets];
		for (int i = 0; i < numZwaveDataPackets; i++) {
			zwaveDataPackets[i] = new SendZwaveResponseDataCommand(zwaveDataPacketsAsBytes[i]);
		}

		// go ahead and send the data...
		for (int i = 0; i < numZwaveDataPackets; i++) {
			g_logger.debug("sending zwave data packet #" + i);
			sendTCPPacket(zwaveDataPackets[i], false, 0);
		}

		// Send done packet and wait for answer
		g_logger.debug("Sending zwave done packet");
		SendZwaveResponseDataDoneCommand sdc = new SendZwaveResponseDataDoneCommand();
		sendTCPPacket(sdc, true, 30000);
		headerResponsePacket = popOptionalResponsePacket();
		// bad status? bail
		if (headerResponsePacket != null) {
			g_logger.debug("got long zwave done response OK");
			int status = headerResponsePacket.getStatus();
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}
	}

	@Override
	public void sendShortZwaveRequest(byte[] i_data) {
		// send packet
		SendShortZwaveRequestCommand shc = new SendShortZwaveRequestCommand(i_data);
		// Sent without reading any status, so a short send reports no device-side failure to the
		// caller.
		sendTCPPacket(shc, false, 30000);
	}

	@Override
	public void sendShortZwaveResponse(byte[] i_data) {
		// send packet
		SendShortZwaveResponseCommand shc = new SendShortZwaveResponseCommand(i_data);
		sendTCPPacket(shc, false, 30000);
	}

	@Override
	public byte getNodeId() throws ServiceException {
		g_logger.debug("Sending getNodeId command");
		m_udpResponsePacket = null;
		// Follows the same UDP round trip as initiateZwaveTCPChannel.
		sendUdpPacket(m_node, 1, new GetNodeIdCommand());
		waitForAsyncPacket(10000);
		if (m_udpResponsePacket != null) {
			g_logger.debug("Got Response udp packet for getNodeid...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}
		// The node id is read from byte offset 3 of the reply and narrowed to a byte.
		int nodeId = m_udpResponsePacket.GetByte(3);
		return (byte) nodeId;
	}

	@Override
	public void setNodeId(byte nodeId) throws ServiceException {
		g_logger.debug("Sending setNodeId command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new SetNodeIdCommand(nodeId));
		waitForAsyncPacket(10000);
		// Performs the same null and status checks as the other UDP commands, written here as
		// early returns by exception.
		if (m_udpResponsePacket == null) {
			throw new ServiceException(new DeviceException(0));
		}
		g_logger.debug("Got Response udp packet for setNodeId...");
		int status = m_udpResponsePacket.getStatus();
		if (status != 1) {
			throw new ServiceException(new DeviceException(status));
		}
	}

	@Override
	public int getHomeId() throws ServiceException {
		g_logger.debug("Sending getSystemInfo command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new GetHomeIdCommand());
		waitForAsyncPacket(10000);
		if (m_udpResponsePacket != null) {
			g_logger.debug("Got Response udp packet for system info...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}
		// The home id is read as a 32-bit word starting at byte offset 3 of the reply.
		int homeId = m_udpResponsePacket.GetDWordAtByteOffset(3);
		return homeId;
	}

	@Override
	public void setHomeId(int homeId) throws ServiceException {
		g_logger.debug("Sending setHomeId command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new SetHomeIdCommand(homeId));
		waitForAsyncPacket(10000);
		if (m_udpResponsePacket != null) {
			g_logger.debug("Got Response udp packet for setHomeId...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1) {
				throw new ServiceException(new DeviceException(status));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}
	}

	@Override
	public String getZwaveVersionId() throws ServiceException {
		// the version id is not queried from the device
		return "";
	}

	// //////////////////////
	// Part 2 - Service side
	// //////////////////////

	@Override
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender,
			UdpTcpNode i_udpTcpNode,
			int i_udpPacketType,
			Packet i_data) {

		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

		//If this is a response to one of my udp requests - just release the initiate lock
		if (i_data.isResponse()) {
			// Only responses carrying these command ids are taken as replies to this proxy's UDP
			// commands. Other responses return false and are left for other handlers.
			switch (i_data.getCommandId()) {
				case 128:
				case 134:
				case 135:
				case 136:
				case 137: {
					g_logger.debug("Handling response udp packet ");
					// The reply is stored and the notify is issued under getTcpLock, so the thread
					// waiting in the client methods sees the stored packet when it wakes.
					synchronized (getTcpLock()) {
						m_udpResponsePacket = i_data;
						getTcpLock().notify();
					}
					return true;
				}
				// ignore these
				default:
					return false;
			}
		}

		switch (i_data.getCommandId()) {
			case 128: {
				// Handles the initiate request on the service side: it acknowledges over UDP with
				// status 1, then opens the channel toward the sender.
				InitiateZwaveTcpChannelCommand request = new InitiateZwaveTcpChannelCommand(i_data.getRawBytes());
				g_logger.debug("Handling request of udp packet COMMAND_INITIATE_ZWAVE_TCP_CHANNEL");
				// send back response
				sendUdpPacket(i_udpTcpNode, 1, request.makeResponsePacket(1));

				// Initiate TCP here
				if (m_tcpChannelSender == null || m_tcpChannelSender.isOpen() == false) {
					//Open channel
					g_logger.debug("Opening TCP Channel");
					// A new channel is opened only if none exists or the current one is closed, so
					// repeated initiate requests reuse an open channel.
					m_tcpChannelSender = openTcpChannel(i_udpTcpNode);
					m_tcpChannelSender.setTcpChannelReceiver(this);
				}
				// This path returns false even after handling the request.
				return false;
			}
			// ignore these cases
			default:
				return false;
		}
	}

	@Override
	public void onTcpPacket(byte[] i_tcpPacket) {
		// All reassembly state, and the response queue, are changed under the same lock that the
		// sending side waits on.
		synchronized (getTcpLock()) {
			Packet packet = new Packet(i_tcpPacket);
			g_logger.debug("got tcp packet " + packet.toString());
			if (packet.isRequest()) {
				switch (packet.getCommandId()) {
					case 129: {
						SendZwaveRequestHeaderCommand requestHeaderCommand = new SendZwaveRequestHeaderCommand(
								i_tcpPacket);
						// A header that arrives while a transfer is still pending is refused with
						// status 2, and the existing buffer is kept.
						if (m_RequestBufferSize != -1) {
							sendTCPPacket(requestHeaderCommand.makeResponsePacket(2));
							return;
						}

						m_RequestBufferSize = requestHeaderCommand.getSize();
						// A positive size allocates the buffer and acknowledges with 1. A size of
						// zero or less is refused with 2 but is still stored in
						// m_RequestBufferSize.
						if (m_RequestBufferSize > 0) {
							m_RequestByteBuffer = ByteBuffer.allocate(m_RequestBufferSize);
							sendTCPPacket(requestHeaderCommand.makeResponsePacket(1));
						} else {
							sendTCPPacket(requestHeaderCommand.makeResponsePacket(2));
						}
						return;
					}
					case 130: {
						byte[] dataPacket = i_tcpPacket;
						if (m_RequestByteBuffer != null) {
							// The first two bytes of each data packet are skipped, so a 10-byte
							// packet adds 8 payload bytes. Data that arrives with no buffer
							// allocated is dropped without any reply.
							m_RequestByteBuffer.put(dataPacket, 2, dataPacket.length - 2);
						}
						return;
					}
					case 131: {
						SendZwaveRequestDataDoneCommand requestDataDoneCommand = new SendZwaveRequestDataDoneCommand(
								i_tcpPacket);
						// If no buffer was allocated, the done step is answered with status 10.
						if (m_RequestByteBuffer == null || m_RequestByteBuffer.hasArray() == false) {
							sendTCPPacket(requestDataDoneCommand.makeResponsePacket(10));
						} else {
							byte[] rawData = m_RequestByteBuffer.array();
							int receivedSize = rawData.length;
							if (receivedSize != m_RequestBufferSize) {
								sendTCPPacket(requestDataDoneCommand.makeResponsePacket(10));
							} else {
								// The acknowledgement is sent before the payload is passed up, so
								// the sender's wait for the done response does not depend on how
								// long the receiver takes.
								sendTCPPacket(requestDataDoneCommand.makeResponsePacket(1));
								//pass to device
								processReadData(Z_WAVE_REQUEST, rawData);

								//clean up
								m_RequestByteBuffer = null;
								// Resetting the size to -1 lets the next header be accepted.
								m_RequestBufferSize = -1;
							}
						}
						return;
					}
					case 132: {
						// Short packets carry the payload after the same two leading bytes, so a
						// 20-byte packet delivers 18 bytes in one step with no buffering.
						byte zwaveRequest[] = new byte[i_tcpPacket.length - 2];
						System.arraycopy(i_tcpPacket, 2, zwaveRequest, 0, i_tcpPacket.length - 2);
						processReadData(Z_WAVE_REQUEST, zwaveRequest);
						return;
					}
					case 133: {
						byte zwaveResponse[] = new byte[i_tcpPacket.length - 2];
						System.arraycopy(i_tcpPacket, 2, zwaveResponse, 0, i_tcpPacket.length - 2);
						processReadData(Z_WAVE_RESPONSE, zwaveResponse);
						return;
					}

					case 138: {
						SendZwaveRequestHeaderCommand responseHeaderCommand = new SendZwaveRequestHeaderCommand(
								i_tcpPacket);
						// The response header, data and done cases repeat the request-side logic,
						// using the m_Response fields.
						if (m_ResponseBufferSize != -1) {
							sendTCPPacket(responseHeaderCommand.makeResponsePacket(2));
							return;
						}

						m_ResponseBufferSize = responseHeaderCommand.getSize();
						if (m_ResponseBufferSize > 0) {
							m_ResponseByteBuffer = ByteBuffer.allocate(m_ResponseBufferSize);
							sendTCPPacket(responseHeaderCommand.makeResponsePacket(1));
						} else {
							sendTCPPacket(responseHeaderCommand.makeResponsePacket(2));
						}
						return;
					}
					case 139: {
						byte[] dataPacket = i_tcpPacket;
						if (m_ResponseByteBuffer != null) {
							m_ResponseByteBuffer.put(dataPacket, 2, dataPacket.length - 2);
						}
						return;
					}
					case 140: {
						SendZwaveRequestDataDoneCommand responseDataDoneCommand = new SendZwaveRequestDataDoneCommand(
								i_tcpPacket);
						if (m_ResponseByteBuffer == null || m_ResponseByteBuffer.hasArray() == false) {
							sendTCPPacket(responseDataDoneCommand.makeResponsePacket(10));
						} else {
							byte[] rawData = m_ResponseByteBuffer.array();
							int receivedSize = rawData.length;
							if (receivedSize != m_ResponseBufferSize) {
								sendTCPPacket(responseDataDoneCommand.makeResponsePacket(10));
							} else {
								sendTCPPacket(responseDataDoneCommand.makeResponsePacket(1));
								//pass to device
								processReadData(Z_WAVE_RESPONSE, rawData);

								//clean up
								m_ResponseByteBuffer = null;
								m_ResponseBufferSize = -1;
							}
						}
						return;

					}

				}
			} else {
				// Non-request packets are acknowledgements for the long sends. They are queued
				// here for popOptionalResponsePacket, and the lock is notified to wake the waiting
				// sender.
				m_tcpResponsePackets.pushPacketAndNotify(i_tcpPacket);
				getTcpLock().notify();
			}
		}
	}

	@Override
	public void onSourceStoppedSending() {
		g_logger.debug("Got source stopped sending");
	}

	/**
	 * Routes the payload by the tag. A tag other than the two constants is ignored, as is any
	 * payload that arrives when no receiver is set.
	 */
	private void processReadData(byte type, byte[] i_data) {
		//If we have a zwave module receiver - push it up
		if (m_ZwaveModuleServiceReceiver != null) {
			if (type == Z_WAVE_RESPONSE) {
				m_ZwaveModuleServiceReceiver.onResponse(i_data);
			} else if (type == Z_WAVE_REQUEST) {
				m_ZwaveModuleServiceReceiver.onRequest(i_data);
			}
		} else {
			g_logger.debug("ZwaveModuleServiceReceiver is not set");
		}
	}

	/**
	 * Returns null when popOptionalPacket yields nothing, which callers treat as "no response".
	 */
	private Packet popOptionalResponsePacket() {
		byte[] raw = m_tcpResponsePackets.popOptionalPacket();
		return raw != null ? new Packet(raw) : null;
	}

	///////////////////////////////////
	// Part 3 - Service proxy for zwave
	///////////////////////////////////

	@Override
	public boolean sendRequest(byte[] i_request) {
		// Any ServiceException from the long path is turned into false. sendShortZwaveRequest
		// declares no checked exception, so the short path returns true whenever it returns
		// normally.
		try {
			//If request is larger than a single buffer - use the long method
			if (i_request.length > MAX_Z_WAVE_PACKET_SIZE) {
				sendLongZwaveRequest(i_request, i_request.length);
			} else {
				sendShortZwaveRequest(i_request);
			}
		} catch (ServiceException se) {
			return false;
		}
		return true;
	}

	/**
	 * The receiver set here is the target of every onRequest and onResponse call made by
	 * processReadData.
	 */
	@Override
	public void setZwaveModuleServiceReceiver(IZwaveModuleServiceReceiver i_zwaveModuleServiceReceiver) {
		//use this to push up callbacks
		m_ZwaveModuleServiceReceiver = i_zwaveModuleServiceReceiver;
	}
}
