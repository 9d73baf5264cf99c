/*
 * Concrete node holding only an integer ID, so the inherited class-and-ID check decides equality.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

public class SimpleUdpTcpNode extends AbstractUdpTcpNode {
	/**
	 * Equals the same-ID constant in AbstractUdpTcpNode, since both are SimpleUdpTcpNode
	 * instances.
	 */
	public static final UdpTcpNode UDP_TCP_NODE_BRIDGE = new SimpleUdpTcpNode(-1);
	public static final UdpTcpNode UDP_TCP_NODE_IO_PIPE = new SimpleUdpTcpNode(-2);

	/**
	 * Constructor.
	 */
	public SimpleUdpTcpNode(final int i_id) {
		super(i_id);
	}
}
