package com.garnelix.harmony.common.device.protocol.tcp;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronized FIFO of binary data (or raw packets) - with optional synchronized waiting for new
 * packets.
 */

public class PacketFifo {
	/**
	 * Raw list with the oldest packet at index 0; pops always take from the front.
	 */
	private final List m_packets = new ArrayList();

	/**
	 * Adds a packet to the fifo.
	 */
	public synchronized void pushPacket(final byte[] i_packet) {
		this.m_packets.add(i_packet);
	}

	/**
	 * Returns first packet from the fifo or null if there is no next packet...optional! Does not wait!
	 */
	public synchronized byte[] popOptionalPacket() {
		if (!this.m_packets.isEmpty()) {
			// Cast needed because the raw list holds Object.
			return (byte[]) this.m_packets.remove(0);
		} else {
			return null;
		}
	}


	/**
	 * Removes all packets in fifo.
	 */
	public void clear() {
		// Removes packets without notifying waiting threads.
		this.m_packets.clear();
	}
	/**
	 * Returns if the fifo is empty or not.
	 Clients of this method have to take care of synchronisation! E.g. using the wait/notify methods.
	 */
	public boolean isEmpty() {
		return this.m_packets.isEmpty();
	}

	/**
	 * Returns first packet in fifo without removing it from the fifo - returns null if none is available.
	 ( Note: This is only useful if there is exclusive access to the push and pop functions)
	 */
	public synchronized byte[] peekFirstPacket() {
		if (!this.m_packets.isEmpty()) {
			return (byte[]) this.m_packets.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Removes the first packet in the fifo (  Note: This is only useful if there is exclusive access to the push and pop functions)
	 */
	public synchronized void removeFirstPacket() {
		assert !this.m_packets.isEmpty();
		// This function is only allowed if a packet is in the fifo
		this.m_packets.remove(0);
	}

	/**
	 * Returns the number of packets in the fifo.
	 */
	public int getSize() {
		return this.m_packets.size();
	}


	/**
	 * Waits until fifo is non-empty or is notified
	 and returns first packet from fifo or null if there is no next packet...optional!
	 */
	public synchronized byte[] waitAndPopOptionalPacket() {
		// A single wait, so waking on an empty fifo returns null rather than waiting again.
		if (this.m_packets.isEmpty()) {
			try {
				wait();
			} catch (final InterruptedException e) {
				assert false;
			}
		}
		return popOptionalPacket();
	}


	/**
	 * Waits up to i_millis until fifo is non-empty or is notified
	 and returns first packet from fifo or null if there is no next packet...optional!
	 */
	public synchronized byte[] waitAndPopOptionalPacket( long i_millis) {
		if (this.m_packets.isEmpty()) {
			try {
				// As with Object.wait, 0 waits without limit; on timeout with nothing pushed this
				// returns null.
				wait(i_millis);
			} catch (final InterruptedException e) {
				assert false;
			}
		}
		return popOptionalPacket();
	}

	/**
	 * Adds a packet to the fifo and signals a notify() to waiting threads.
	 */
	public synchronized void pushPacketAndNotify(final byte[] i_packet) {
		this.m_packets.add(i_packet);
		// notify wakes at most one waiter per pushed packet.
		notify();
	}

	/**
	 * Tells waiting threads  (and those waiting from timeout) without pushing something.
	 */
	public synchronized void notifyDueToExternalEvent() {
		// The woken thread usually finds the fifo empty and returns null.
		notify();
	}
}
