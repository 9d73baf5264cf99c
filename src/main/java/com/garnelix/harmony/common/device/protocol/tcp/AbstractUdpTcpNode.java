package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * A UdpTcpNode identifies a device. Derived classes may add further information
 * used for routing.<br> AbstractUdpTcpNode only supports routing via its ID:
 * two nodes are equal if they are of the same class and have the same ID.
 */

public abstract class AbstractUdpTcpNode implements UdpTcpNode  {
	/**
	 * Constant node for the bridge (ID -1).
	 */
	public static final UdpTcpNode UDP_TCP_NODE_BRIDGE = new SimpleUdpTcpNode(-1);
	/**
	 * Constant node for the I/O pipe connection (ID -2).
	 */
	public static final UdpTcpNode UDP_TCP_NODE_IO_PIPE = new SimpleUdpTcpNode(-2);

	/**
	 * ID of the node.
	 */
	private final int m_id;

	/**
	 * Constructor.
	 */
	public AbstractUdpTcpNode(final int i_id) {
		this.m_id = i_id;
	}

	public int getId() {
		return this.m_id;
	}

	// Overridden
	@Override
	public boolean equals(final Object i_object) {
		// Exact class comparison, so nodes of different subclasses never match even with equal
		// IDs, and null yields false.
		if (i_object != null && i_object.getClass() == getClass()) {
			final AbstractUdpTcpNode otherNode = (AbstractUdpTcpNode) i_object;
			if (getId() == otherNode.getId()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The ID itself serves as hash, which stays consistent with equals because equal nodes
		// always share an ID.
		return getId();
	}

	// Overridden
	@Override
	public String toString() {
		// Prints only the ID, e.g. "-1" for the bridge node.
		return Integer.toString(this.m_id);
	}
}
