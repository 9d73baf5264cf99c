/*
 * Base class for services that talk to a node through a UdpTcpProcessor. UDP packets are sent
 * directly, and TCP packets go over a channel held in m_tcpChannelSender. A TCP send polls until
 * the channel can accept a packet, clears the response queue and sends. It can then block on the
 * shared lock until onError fires, a notify arrives or the timeout passes. The m_TcpError flag is
 * set by onError, cleared by openTcpChannel and checked by both polling loops. closeTcpChannel
 * stops the sender, waits for it to close and drops it.
 */
package com.garnelix.harmony.cappuccino.services;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelSender;
import com.garnelix.harmony.common.device.protocol.tcp.PacketFifo;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public abstract class AbstractTcpService extends AbstractService implements ITcpService {
	private static Logger g_logger = Logger.getLogger(AbstractTcpService.class);

	private UdpTcpProcessor m_processor = null;
	protected ITcpChannelSender m_tcpChannelSender = null;
	protected PacketFifo m_tcpResponsePackets = new PacketFifo();
	private int m_CurrentCommand = Packet.COMMAND_INVALID;
	private boolean m_TcpError = false;
	
	private Object m_TcpLock = new Object();
	
	public AbstractTcpService(UdpTcpProcessor i_processor) {
		m_processor = i_processor;
	}
	
	public void sendUdpPacket(UdpTcpNode i_destination, int i_udpTcpPacketType, byte[] i_data) {
		m_processor.sendUdpPacket(i_destination, i_udpTcpPacketType, i_data);
	}
	
	public void sendUdpPacket(UdpTcpNode i_destination, int i_udpTcpPacketType, Packet i_packet) {
		sendUdpPacket(i_destination, i_udpTcpPacketType, i_packet.getRawBytes());
	}
	
	/**
	 * Clears the error flag left by an earlier channel so the polling loops in sendTCPPacket and
	 * waitForTcpClose run again; the returned sender is not stored here.
	 */
	public ITcpChannelSender openTcpChannel(UdpTcpNode i_node) {
		m_TcpError = false;
		return m_processor.openTcpChannel(i_node);
	}
    
	protected void sendTCPPacket(Packet i_data) {
        sendTCPPacket(i_data.getRawBytes());
    }

	protected void sendTCPPacket(byte[] i_data) {
        sendTCPPacket(i_data, false, 0);
    }

	protected void sendTCPPacket(Packet i_packet, boolean i_waitForResponse, int i_timeout) {
        sendTCPPacket(i_packet.getRawBytes(), i_waitForResponse, i_timeout);
    }

	/**
	 * Requires m_tcpChannelSender to be set and open. m_CurrentCommand stays COMMAND_INVALID
	 * unless the caller waits, in which case it holds the command byte i_data[1] for the wait. The
	 * send loop polls every 5 ms and ends early on error, and then nothing is sent. The response
	 * queue is cleared just before sending so that leftover packets are not taken as this packet's
	 * answer.
	 */
	protected void sendTCPPacket(byte[] i_data, boolean i_waitForResponse, int i_timeout) {
		g_logger.debug("Sending TCP packet: " + new Packet(i_data).toString());
		
		assert m_tcpChannelSender.isOpen();
		m_CurrentCommand = Packet.COMMAND_INVALID;
		while (!m_tcpChannelSender.canSendTcpPacket() && !m_TcpError) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				/* Ignore */
			}
		}
		if (m_TcpError) {
			return;
		}
		m_tcpResponsePackets.clear();
		m_tcpChannelSender.sendTcpPacket(i_data);

        if (i_waitForResponse) {
        	m_CurrentCommand = i_data[1];
        	waitForAsyncPacket(i_timeout);
        }
    }
    
    /**
     * Sets the error flag and wakes one thread blocked in waitForAsyncPacket on the same lock.
     */
    public void onError(Object i_error) {
        m_TcpError  = true;
        Object lock = getTcpLock();
		synchronized (lock) {
			lock.notify();
		}
	}

	public Object getTcpLock() {
		return m_TcpLock;
	}
	
	/**
	 * Splits i_data into chunks that fit in a packet after the 2-byte type/command header. With a
	 * max size of 10 the chunks are 8 bytes: 20 bytes become 8, 8 and 4, while 16 bytes become 8,
	 * 8 and an empty final chunk, because the count is always size / chunk + 1.
	 */
	protected byte[][] getChoppedData(byte[] i_data, int i_size) {
		int maxPacketSize = m_tcpChannelSender.getMaxTcpPacketSize();
		int packetOverhead = 2;  // Type - command

		int packetSize = maxPacketSize - packetOverhead;
		int numberOfPackets = i_size / packetSize + 1;
		byte[][] outputPackets = new byte[numberOfPackets][];
		
		int offset = 0;
		for (int packetIndex = 0; packetIndex < numberOfPackets; packetIndex++) {
			int thisPacketSize = 0;
			if (offset + packetSize < i_size) {
				thisPacketSize = packetSize;
			} else {
				thisPacketSize = i_size - offset;
			}
			outputPackets[packetIndex] = new byte[thisPacketSize];
			
			ByteUtil.copyMemoryPortion(outputPackets[packetIndex], 0, i_data, offset, thisPacketSize);
			offset += thisPacketSize;
		}
		return outputPackets;
	}

	protected int getCurrentCommand() {
		return m_CurrentCommand;
	}
    
	/**
	 * Returns on notify, on timeout or on interrupt, without telling the caller which; a timeout
	 * of 0 waits until notified.
	 */
	protected void waitForAsyncPacket(int i_timeout) {
    	try {
    		Object lock = getTcpLock();
    		synchronized (lock) {
				lock.wait(i_timeout);
    		}
    	} catch (InterruptedException e) {
    		/* ignore */
    	}
    }
    
	/**
	 * Returns true when there was no channel or the channel closed within time ms; the sender
	 * reference is cleared either way.
	 */
	public synchronized boolean closeTcpChannel(int time) {
		boolean success = false;
		g_logger.info("waitForTcpChannelClose");
		if (m_tcpChannelSender != null) {
			assert m_tcpChannelSender.isStillSending();
		
			m_tcpChannelSender.stopSending();
			if (! waitForTcpClose(new Timeout(time))) {
				g_logger.warn("TcpChannel was not closed");
			} else {
				success = true;
			}
			m_tcpChannelSender = null;
		} else {
			success = true;
		}
		return success;
	}
	
	/**
	 * Sleeps in steps of at most 100 ms; an error also ends the wait early, and the result depends
	 * only on whether the channel ended up closed.
	 */
	protected boolean waitForTcpClose(Timeout i_timeout) {
		long sleepTime;
		
		while (!i_timeout.isTimedOut() && m_tcpChannelSender.isOpen() && !m_TcpError) {
			try {
				sleepTime = i_timeout.getRemainingMillis();
				if (sleepTime > 100) {
					sleepTime = 100;
				}
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				assert false;
			}
		}
		return !m_tcpChannelSender.isOpen();
	}
    
}
