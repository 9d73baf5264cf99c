package com.garnelix.harmony.common.device.protocol.tcp;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffer for packs of binary data (or raw packets) - can be used as a complete
 * packet or only synchronised for data collection from different sources.
 * 
 */
public class PacketBuffer {
	/**
	 * The packets.
	 */
	private final List m_packets = new ArrayList();
	/**
	 * The number of packets this buffer shall buffer until complete. -1 if
	 * this buffer is not used for data collection.
	 */
	private int m_desiredPackets = -1;

	/**
	 * Constructor with initializing member packets. Note: m_desiredPackets
	 * will not be used.
	 */
	public PacketBuffer(byte[][] i_data) {
		// This constructor leaves m_desiredPackets at -1, so needsAnotherPacket and addPacket fail
		// their assertions on such a buffer.
		for (int i = 0; i < i_data.length; i++) {
			final byte[] data = i_data[i];
			assert data != null;
			this.m_packets.add(data);
		}
	}

	/**
	 * Constructor with desired packet count. The count of desired packets
	 * must be >= 0!
	 */
	public PacketBuffer(int i_desiredPackets) {
		assert i_desiredPackets >= 0;
		this.m_desiredPackets = i_desiredPackets;
	}

	/**
	 * Returns true if more desired packets are needed!
	 */
	public boolean needsAnotherPacket() {
		assert this.m_desiredPackets >= 0;
		// E.g. 3 desired and 2 stored gives true; with 0 desired it is never true.
		if (this.m_packets.size() < this.m_desiredPackets) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a single packet to this buffer. Note: May only be called if still
	 * needing packets!
	 */
	public void addPacket(byte[] i_data) {
		assert this.m_desiredPackets >= 0;
		assert this.m_packets.size() < this.m_desiredPackets;
		assert i_data != null;

		this.m_packets.add(i_data);
	}

	/**
	 * Adds a single packet to this buffer and notifies a waiting thread.
	 * Note: May only be called if still needing packets!
	 */
	public synchronized void addPacketAndNotify(byte[] i_data) {
		addPacket(i_data);
		// notify needs the monitor, which this synchronized method holds; it wakes
		// waitForAllPacketsOrTimeout.
		notify();
	}

	/**
	 * Accessor for packets.
	 */
	public List getPackets() {
		return this.m_packets;
	}

	/**
	 * Returns a packet with given number. Must be smaller than the number of
	 * stored packets.
	 */
	public byte[] get(int i_index) {
		assert i_index < this.m_packets.size();
		return (byte[]) this.m_packets.get(i_index);
	}

	/**
	 * Returns number of stored packets.
	 */
	public int size() {
		return this.m_packets.size();
	}

	/**
	 * Waits until timeout or complete desired packet-count has been buffered
	 * into this buffer.
	 */
	public synchronized void waitForAllPacketsOrTimeout(Timeout i_timeout) {
		// The count is checked again after every wakeup, so notifies before completion keep the
		// thread waiting.
		while (needsAnotherPacket()) {
			try {
				wait(i_timeout.getRemainingMillis());
			} catch (final InterruptedException e) {
			}
			// Leaves with fewer packets than desired; callers compare size() with what they
			// expected. Interrupts only cause another check.
			if (i_timeout.isTimedOut()) {
				break;
			}
		}
	}
}
