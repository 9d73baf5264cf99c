package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Node represents broadcast address - only for UDP! Not suitable for TCP
 * connections! And must be taken special care of in realization of a
 * IUdpTcpMultiplexedSender!
 */
public class BroadcastUdpNode implements UdpTcpNode {
	/**
	 * Single shared instance behind a private constructor; without an equals override, broadcast
	 * is recognised by identity with this constant.
	 */
	public static final UdpTcpNode UDP_BROADCAST = new BroadcastUdpNode();

	/**
	 * Constructor.
	 */
	private BroadcastUdpNode() {
		// Nothing to do
	}

	// Overridden
	@Override
	public String toString() {
		return "Broadcast";
	}
}
