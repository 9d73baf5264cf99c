package com.garnelix.harmony.cappuccino.services;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.services.IService;

/**
 * Service shared by all UDP/TCP device support:
 * the ServiceTcpManager offers each received UDP packet to its services in turn.
 */
public interface ITcpService extends IService {

	/**
	 * Tries to handle a received UDP packet
	 *
	 * @param i_udpSender the sender to answer through, or null
	 * @param i_udpTcpNode the node the packet came from
	 * @param i_udpPacketType the UDP/TCP packet type
	 * @param i_data the received packet
	 * @return true if the packet was handled
	 */
	boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data);
}
