/*
 * Carries multiplexed UDP/TCP packets between a receiver and a USB device channel in a framed
 * format: a length byte, a packet-type byte, then data. The constructor starts a write thread.
 * updateWriteBuffer, the blocking write step, polls the receiver for an outgoing packet, opens the
 * device if needed, starts the read thread and writes the frame. updateReadBuffer reads one frame
 * and hands it to the receiver. Two monitors pace the writer: m_WriteLock is woken when packets
 * are queued and m_Lock when a packet arrives, and notifyWriteThread wakes both and detaches the
 * receiver so the polling loop ends.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import org.apache.log4j.Logger;

public class UdpTcpUsbDeviceCommunicationChannel extends AbstractDataTransferer implements IUdpTcpMultiplexedSender {
	private static final Logger g_logger = Logger.getLogger(UdpTcpUsbDeviceCommunicationChannel.class);
	private final UdpTcpNode m_oppositeNode;
	private final UdpTcpNode m_thisNode;
    /**
     * Reused for every outgoing frame, sized to the maximum output payload, and only filled while
     * m_WriteLock is held.
     */
    private final byte[] m_workingWriteByteArray;
	private IUdpTcpMultiplexedReceiver m_udpTcpMultiplexedReceiver = null;
	private Object m_Lock = new Object();
	private Object m_WriteLock = new Object();
	
	
	public UdpTcpUsbDeviceCommunicationChannel(IUsbDeviceCommunicationChannel i_Channel) {
		// Uses the IO-pipe node for this side and wraps the channel's token as the opposite node
		// that packets are addressed to.
		this(i_Channel, SimpleUdpTcpNode.UDP_TCP_NODE_IO_PIPE, new SimpleUdpTcpNode(i_Channel.getToken()));
	}
	
	public UdpTcpUsbDeviceCommunicationChannel(IUsbDeviceCommunicationChannel i_Channel, UdpTcpNode i_thisNode, UdpTcpNode i_oppositeNode) {
		super(i_Channel);
		m_thisNode = i_thisNode;
		m_oppositeNode = i_oppositeNode;
		m_workingWriteByteArray = new byte[getMaxOutputPayloadSize()];
		
		// start write thread
		startWriteThread();
	}

	public void setUdpTcpMultiplexedReceiver(IUdpTcpMultiplexedReceiver i_udpTcpMultiplexedReceiver) {
		assert (i_udpTcpMultiplexedReceiver != null);
		m_udpTcpMultiplexedReceiver = i_udpTcpMultiplexedReceiver;
	}
	
	/**
	 * Blocking function. It takes pending packets from the receiver and sends them to the device. 
	 */
	public void updateWriteBuffer() {	

		final int OFFSET_LENGTH = 0;

		final int OFFSET_PACKET_TYPE = 1;
		final int OFFSET_DATA = 2;
		
		IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
		
		final byte [] workingData = m_workingWriteByteArray;
		
		try {
			// get data from the network and send to the dongle.
			synchronized(m_WriteLock) {
				boolean hasPacket = false;
				// Polls the receiver, waiting up to 1000 ms on m_WriteLock between attempts;
				// notifyLocks cuts the wait short. The loop exits once a packet is staged, the
				// channel becomes invalid, or notifyConnectionClosed clears the receiver.
				while(m_udpTcpMultiplexedReceiver != null) {
					// The receiver writes the type at offset 1, the data length at offset 0 and
					// the data from offset 2 into the working array.
					if(m_udpTcpMultiplexedReceiver.hasUdpTcpPacketToSend(false, m_oppositeNode, workingData, OFFSET_PACKET_TYPE, OFFSET_LENGTH, OFFSET_DATA)) { //refer to bridge
						hasPacket = true;
						break; 
					}
					if(isValid()) {
						m_WriteLock.wait(1000);						
					} else {
						break;
					}
				}
				//Open the connection to the device.
				if(isValid()) {
					if(!channel.isOpen()) {
						try {
							 channel.open();
							 Thread.sleep(100);
						} catch (IOException e) {
							 e.printStackTrace();
						}
					}
					if(channel.isOpen() && isValid()) {
						// The reader is started only after the device is confirmed open.
						startReadThread();
						if(hasPacket) {
						int writeCount; 
						// send the data to the usb device.
						assert (workingData[OFFSET_LENGTH] <= getMaxUdpTcpPayloadSize()) : "Failed to write " + ByteUtil.getHexStringFromBytes(workingData) + " - Data length : " + workingData[OFFSET_LENGTH] + " - Maximum Packet size " + getMaxUdpTcpPayloadSize();
						// The length byte is bumped to also cover the type byte, and one more byte
						// is written for the length byte itself: 5 data bytes give a length byte
						// of 6 and a 7-byte write.
						workingData[OFFSET_LENGTH]++;
						writeCount = workingData[OFFSET_LENGTH] + 1;
		
						channel.getOutputStream().write(workingData, OFFSET_LENGTH, writeCount);
						}
					}
				}
			}
			// Pauses up to 100 ms before returning, unless updateReadBuffer delivers a packet or
			// notifyLocks fires first.
			synchronized(m_Lock) {
				m_Lock.wait(100);
			}
		} catch(IOException e) {
			 e.printStackTrace();
			 
		} catch (InterruptedException e1) {
			 e1.printStackTrace();
		}
	}
	
	public void updateReadBuffer()
	{
		IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
		int inputPacketSize = getMaxInputPayloadSize();

		byte[] rawData = new byte[inputPacketSize];
		try {
			if(isValid()) {				
				int byteRead = channel.getInputStream().read(rawData);
				if (byteRead > 0 && isValid()) {
				
					// Mirrors the write framing: the length byte counts the type byte, so
					// subtracting one leaves the data length, and data starts at offset 2. A frame
					// whose length byte is 1 carries only a type and is logged rather than
					// delivered.
					final int length = ByteUtil.getIntFromByte(rawData[0]) - 1;		
					final int udpTcpPacketType = (int)ByteUtil.getIntFromByte(rawData[1]);
	
					if (length > 0) {
						byte[] udpDataBytes = new byte[length];
						System.arraycopy(rawData, 2, udpDataBytes, 0, length);
						if (m_udpTcpMultiplexedReceiver != null) {
							m_udpTcpMultiplexedReceiver.onUdpTcpPacket(m_oppositeNode, udpTcpPacketType, udpDataBytes);	
							// Wakes the writer's 100 ms pause so it polls for outgoing packets
							// sooner.
							synchronized(m_Lock) {
								m_Lock.notify();
							}
						} else {	
							g_logger.error("m_udpTcpMultiplexedReceiver is not found -- Data dropped.");
						}
					}
					else {
						g_logger.error("The device can empty data!!!");
					}
				}
			}
		} catch (ClosedChannelException e) {
			// channel closed, nothing to read
		} catch (IOException e) {
			// read failed, nothing to read
		}
	}	

	// IUdpTcpMultiplexedSender
	public int getMaxUdpTcpPayloadSize() {
		// Example: an input payload size of 64 leaves 62 data bytes per frame.
		return getMaxInputPayloadSize() - 2; //One byte for packet type and another for packet length
	}

	// IUdpTcpMultiplexedSender
	public int getNumPendingUdpTcpPackets() {
		assert false;
		return 0;
	}
	
	// IUdpTcpMultiplexedSender
	public UdpTcpNode getNode() {
		return m_thisNode;
	}
	
	public synchronized void notifyWriteThread() {
		notifyLocks();
		notifyConnectionClosed();
	}
	
	protected synchronized void notifyLocks() {
		synchronized(m_WriteLock) {
			m_WriteLock.notify();
		}
		synchronized(m_Lock) {
			m_Lock.notify();
		}		 
	}
	
	private synchronized void notifyConnectionClosed() {
		// inform receiver that connection is closed.
		if (m_udpTcpMultiplexedReceiver != null) {
			m_udpTcpMultiplexedReceiver.connectionClosed();
			m_udpTcpMultiplexedReceiver = null;
		}
	}
	
	/**
	 * Wakes the writer so it polls the receiver at once instead of waiting out its 1000 ms
	 * timeout; the node is ignored because this channel has a single opposite node.
	 */
	public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node)
	{
		notifyLocks();
	}

}
