package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * BaseReader class with functionality common to readers. Provides wait methods
 * used by reader classes waiting for some async response packets.
 * 
 */
public class BaseReader {
	/**
	 * Desired packets and timeout of the current wait. Both have to be set
	 * before waitForTimeoutOrPackets() is called.
	 * 
	 * Note: Only one response wait may be used at a time.
	 */
	protected PacketBuffer m_currentDesiredPackets = null;
	protected Timeout m_currentTimeout = null;

	/**
	 * Notifies thread currently waiting for timeout (if any).
	 */
	protected void notifyTimeout() {
		// A local copy, so a change to the field between the null check and the synchronized block
		// cannot reach a null.
		final Timeout timeout = this.m_currentTimeout;
		if (timeout != null) {
			synchronized (timeout) {
				timeout.notify();
			}
		}
	}

	/**
	 * Wait current timeout or for packets (members m_currentTimeout and
	 * m_currentDesiredPackets have to be set before!) <p> Returns immediately
	 * if all desired packets have arrived or timeout is reached!
	 */
	protected void waitForTimeoutOrPackets() {
		assert this.m_currentTimeout != null;
		assert this.m_currentDesiredPackets != null;

		// Interrupts and early wakeups just loop back. The wait ends only on timeout or once no
		// further packet is needed.
		while (!this.m_currentTimeout.isTimedOut()) {
			try {
				synchronized (this.m_currentTimeout) {
					final long remaining = this.m_currentTimeout.getRemainingMillis();
					// The remaining > 0 guard matters because wait(0) would block with no time
					// limit.
					if (this.m_currentDesiredPackets.needsAnotherPacket() && remaining > 0) {
						this.m_currentTimeout.wait(remaining);
					}
				}
			} catch (final InterruptedException e) {
				;
			}
			if (!this.m_currentDesiredPackets.needsAnotherPacket()) {
				// Got desired count of packets
				break;
			}
		}
		assert this.m_currentTimeout != null;
		assert this.m_currentDesiredPackets != null;

	}
}
