/*
 * Sends diagnostic commands to a remote device node and turns each reply into a return value or a
 * ServiceException. UDP commands (open TCP channel, echo, ping, reset) clear m_udpResponsePacket,
 * send through sendUdpPacket and call waitForAsyncPacket. When a reply arrives,
 * attemptToHandleUdpPacket stores it and notifies the object from getTcpLock, and the sender then
 * reads the field. TCP commands go through sendTCPPacket and read replies from
 * m_tcpResponsePackets, which onTcpPacket fills under the same lock. initiateDiagnosticTcpChannel
 * opens the TCP channel and registers this object as its receiver, which is how TCP replies reach
 * onTcpPacket.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class DiagnosticServiceProxy extends AbstractTcpService implements	IDiagnosticService, ITcpChannelReceiver
{
	private static Logger g_logger = Logger.getLogger(DiagnosticServiceProxy.class);
	/**
	 * Holds the last UDP reply stored by attemptToHandleUdpPacket. Each UDP command sets it to
	 * null before sending, so a leftover reply from an earlier command cannot pass the null check.
	 * A null value after the wait therefore means no reply arrived in time.
	 */
	private Packet m_udpResponsePacket;
	/**
	 * The remote node that every UDP packet and the opened TCP channel are addressed to.
	 */
	private UdpTcpNode m_node;
	
	public DiagnosticServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor)
	{
		super(i_processor);
		m_node = i_node;
		m_udpResponsePacket = null;
	}
	
	@Override
	public void initiateDiagnosticTcpChannel() throws ServiceException
	{
		// Makes up to three attempts. An attempt that times out with no reply logs and tries
		// again, but a reply with a non-OK status throws at once without retrying.
		for (int retry = 0; retry < 3; retry++)
		{
			g_logger.debug("Sending initiate diagnostic tcp channel udp packet");
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, new InitiateDiagnosticTcpChannelCommand().getRawBytes());			
			waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
			if (m_udpResponsePacket != null)
			{
				g_logger.debug("Got Response udp packet for diagnostic TCP init...");
				if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK)
				{
					throw new ServiceException(2, Packet.COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL, 3, new DeviceException(m_udpResponsePacket.getStatus()), false);
				}
				
				// The channel is opened only after the device has answered OK. Setting this object
				// as receiver routes later TCP packets into onTcpPacket and so into
				// m_tcpResponsePackets.
				m_tcpChannelSender = openTcpChannel(m_node);
				m_tcpChannelSender.setTcpChannelReceiver(this);
				
				return;
			}
			
			g_logger.info("Retry " + (retry + 1));
		}
		
		// Reached only when all three attempts timed out, so the device status is reported as
		// STATUS_NULL.
		throw new ServiceException(2, Packet.COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL,
					3, new DeviceException(Packet.STATUS_NULL), false);
	}

	@Override
	public byte[] echoUDP(byte[] data) throws ServiceException
	{
		g_logger.debug("Sending echoUDP command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, new EchoUdpCommand(data));			
		waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
		if (m_udpResponsePacket != null)
		{		
			g_logger.debug("Got Response udp packet for echoUDP info...");
			int status = m_udpResponsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_UDP_ECHO,
						3, new DeviceException(status), false);
			}	

			// Bytes 0 to 2 are type, command and status, so a 7-byte reply yields getBytes(3, 4),
			// the four echoed bytes.
			return m_udpResponsePacket.getBytes(3, m_udpResponsePacket.getNumBytes() - 3); // the echoed data follows the status
		}
		
		throw new ServiceException(2, Packet.COMMAND_UDP_ECHO,
				3, new DeviceException(Packet.STATUS_NULL), false);
	}

	/**
	 * Does not send a ping packet; each trip is a getSystemInfo request through the system
	 * service. The first ServiceException returns false, and true means every trip succeeded. With
	 * zero or negative trips no request is made and the result is true.
	 */
	public boolean pingUDP(final int trips)
	{
		g_logger.debug("Sending pingUDP command");
		for (int i = 0; i < trips; i++)
		{
			try
			{
				ISystemService systemService = (ISystemService)getService(ISystemService.class);
				systemService.getSystemInfo();
			} catch (ServiceException e)
			{
				return false;
			}

		}
		return true;
	}
	
	/**
	 * Sends a single ping with no payload, following the same clear-send-wait-check pattern as
	 * echoUDP.
	 */
	protected void pingUDP() throws ServiceException
	{
		g_logger.debug("Sending pingUDP command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, new PingUdpCommand());			
		waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for echoUDP info...");			
			int status = m_udpResponsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_UDP_PING,
						3, new DeviceException(m_udpResponsePacket.getStatus()), false);
			}
			
			return;
		}
		
		throw new ServiceException(2, Packet.COMMAND_UDP_PING,
				3, new DeviceException(Packet.STATUS_NULL), false);
	}
	
	@Override
	public byte[] echoTCP(byte[] data) throws ServiceException
	{
		g_logger.debug("Sending echoTCP command, data = " + data.toString());
		sendTCPPacket(new EchoTcpCommand(data), true, Definition.DEFAULT_TCP_TIMEOUT);
		// After sendTCPPacket returns, the reply is taken from the queue filled by onTcpPacket. An
		// empty queue leaves responsePacket null, which leads to the STATUS_NULL exception at the
		// end.
		Packet responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (responsePacket != null)
		{
			int status = responsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_TCP_ECHO, 3, new DeviceException(responsePacket.getStatus()), false);
			}
			
			return responsePacket.getBytes(3, responsePacket.getNumBytes() - 3); // the echoed data follows the status
		}
		
		throw new ServiceException(2, Packet.COMMAND_TCP_ECHO, 3, new DeviceException(Packet.STATUS_NULL), false);
	}
	
	@Override
	public void pingTCP(int trips) throws ServiceException
	{
		g_logger.debug("Sending pingTCP command");
		sendTCPPacket(new PingTcpCommand(), true, Definition.DEFAULT_TCP_TIMEOUT);				
		Packet responsePacket  = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (responsePacket != null)
		{
			int status = responsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_TCP_PING, 3, new DeviceException(responsePacket.getStatus()), false);
			}
			
			return;
		}
		
		throw new ServiceException(2, Packet.COMMAND_TCP_PING, 3, new DeviceException(Packet.STATUS_NULL), false);
	}
	
	@Override
	public byte[] readMemory(IProgressContext progressContext, int startAddress, int size) throws ServiceException
	{
		g_logger.debug("Sending ReadMemoryHeader command");
		sendTCPPacket(new ReadMemoryHeaderCommand(startAddress, size), true, Definition.DEFAULT_TCP_TIMEOUT);				
		
		// the header response comes first, then data packets until the done packet
		Packet responsePacket  = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (responsePacket != null)
		{
					
			int status = responsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_READ_MEMORY_HEADER, 3, new DeviceException(responsePacket.getStatus()), false);
			}			
									
			int offset = 0;
			// The result buffer is sized to the requested byte count, and offset counts how many
			// of its bytes have been filled so far.
			byte[] data = new byte[size];
			// Drops whatever is still queued after the header reply, so the loop reads only
			// packets that arrive from here on.
			m_tcpResponsePackets.clear();						
			boolean done = false;
			while (!done)
			{
				g_logger.debug("waiting for read memory data packet...");
				// Waits only when nothing is queued, so packets that are already waiting are
				// consumed at once. The second emptiness check detects a wait that timed out and
				// reports it as STATUS_NO_MORE_DATA.
				if (m_tcpResponsePackets.isEmpty())
				{
					waitForAsyncPacket(Definition.DEFAULT_TCP_TIMEOUT);// 30 seconds
				}
				if (m_tcpResponsePackets.isEmpty())
				{
					g_logger.debug("Did not get packet!!!");
					throw new ServiceException(2, Packet.COMMAND_READ_MEMORY_HEADER, 3, new DeviceException(Packet.STATUS_NO_MORE_DATA), false);
				}
			
				responsePacket = new Packet(m_tcpResponsePackets.popOptionalPacket());			
			
				switch (responsePacket.getCommandId())
				{
					case Packet.COMMAND_READ_MEMORY_DATA:
						g_logger.debug("Got read memory data packet");
						ReadMemoryDataCommand readDataPacket = new ReadMemoryDataCommand(responsePacket.getBytes(2, responsePacket.getNumBytes() - 2)); // the data past the type and command bytes
						byte[] readData = readDataPacket.getData();
						// Rejects a chunk that would run past the buffer before copying it. For
						// example, with size 8, offset 6 and a 4-byte chunk, 10 > 8 throws
						// STATUS_BAD_DATA_LENGTH.
						if (offset + readData.length > size)
						{
							g_logger.error("Got too much data from Read Memory!!!"); 						
							throw new ServiceException(2, Packet.COMMAND_READ_MEMORY_DATA, 3, new DeviceException(Packet.STATUS_BAD_DATA_LENGTH), false);
						}
						ByteUtil.copyMemoryPortion(data, offset, readData, 0, readData.length);
						offset += readData.length;
						break;
					case Packet.COMMAND_READ_MEMORY_DONE:
						done = true;
						break;
					default:
						// Any command other than data or done ends the read with
						// STATUS_INVALID_TCP_COMMAND.
						throw new ServiceException(2, Packet.COMMAND_INVALID, 3, new DeviceException(Packet.STATUS_INVALID_TCP_COMMAND), false);
				}			
			}

			g_logger.debug("Got read memory done packet");
			// A done packet that arrives early is an error. For example, with size 8 and only 6
			// bytes received, the read throws STATUS_BAD_DATA_LENGTH.
			if (offset != size)
			{
				g_logger.error("Didn't get enough data from Read Memory!!!"); 
				throw new ServiceException(2, Packet.COMMAND_READ_MEMORY_DONE, 3, new DeviceException(Packet.STATUS_BAD_DATA_LENGTH), false);
			}						
			return data;				 
		}
		
		throw new ServiceException(2, Packet.COMMAND_READ_MEMORY_HEADER,  3, new DeviceException(Packet.STATUS_NULL), false);
	}
	
	@Override
	public void writeMemory(IProgressContext progressContext, int startAddress, int size, byte[] data)
		throws ServiceException
	{
		// The assert is only checked when assertions are enabled; size, not data.length, is what
		// gets passed on to getChoppedData.
		assert data.length == size;
		
		g_logger.debug("sending write memory header");
		sendTCPPacket(new WriteMemoryHeaderCommand(size), true, Definition.DEFAULT_TCP_TIMEOUT);

		Packet responsePacket = new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (responsePacket != null)
		{
			// Like all Java assertions, this is checked only under -ea; the explicit status test
			// below runs in every build.
			assert responsePacket.getStatus() == Packet.STATUS_OK;
			if (responsePacket.getStatus() != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_WRITE_MEMORY_HEADER,  3, new DeviceException(responsePacket.getStatus()), false);
			}
			
			g_logger.debug("Got write memory header response OK");
		}
		
		// now, chop our data into packet size..
		byte[][] bytes = getChoppedData(data, size);
		int numberOfPackets = bytes.length;
		
		Packet[] outputPackets = new Packet[numberOfPackets];
		for (int i = 0; i < numberOfPackets; i++)
		{
			outputPackets[i] = new WriteMemoryDataCommand(bytes[i]);
		}
		
		for (int i = 0; i < numberOfPackets; i++)
		{
			g_logger.debug("sending write memory data packet #"+i);
			// The data packets are sent with false and 0, and no reply is read from the queue for
			// them. The only reply examined afterwards is the one to the done packet.
			sendTCPPacket(outputPackets[i], false, 0);
		}
		
		g_logger.debug("Sending write memory done packet");
		sendTCPPacket(new WriteMemoryDoneCommand(), true, Definition.DEFAULT_TCP_TIMEOUT);				
		// The device status for the whole write comes from the reply to the done packet.
		responsePacket  = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (responsePacket != null)
		{
			g_logger.debug("got write memory done response OK");
			if (responsePacket.getStatus() != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_WRITE_MEMORY_DONE, 3, new DeviceException(responsePacket.getStatus()), false);
			}
			
			return;
		}
		
		throw new ServiceException(2, Packet.COMMAND_WRITE_MEMORY_DONE,
				3, new DeviceException(Packet.STATUS_NULL), false);
	}
	
	@Override
	public void reset() throws ServiceException
	{		
		g_logger.debug("Sending reset command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, new ResetCommand());			
		waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
		// A reply with OK status returns normally; any other status, or no reply at all, throws.
		if (m_udpResponsePacket != null)
		{					
			g_logger.debug("Got Response udp packet for reset..");
			int status = m_udpResponsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_RESET,
						3, new DeviceException(status), false);
			}
		}
		else
		{
			throw new ServiceException(2, Packet.COMMAND_RESET,
					3, new DeviceException(Packet.STATUS_NULL), false);
		}
	}
	
	@Override
	public void resetUSB() throws ServiceException
	{
	}

	@Override
	public int calculateChecksum(int startAddress, int size, int seed) throws ServiceException
	{
		g_logger.debug("Sending calculate checksum packet, seed = " + seed);

		sendTCPPacket(new CalculateChecksumCommand(startAddress, size, seed), true, Definition.DEFAULT_TCP_TIMEOUT);// 30 seconds
		Packet responsePacket = m_tcpResponsePackets.isEmpty() ? null : new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (responsePacket != null)
		{
			int status = responsePacket.getStatus();
			if (status != Packet.STATUS_OK)
			{
				throw new ServiceException(2, Packet.COMMAND_CALCULATE_CHECKSUM, 3, new DeviceException(responsePacket.getStatus()), false);
			}

			// The checksum is the word stored right after the type, command and status bytes, read
			// little-endian as in the packet tests.
			int checksum = responsePacket.GetWordAtByteOffset(3);
			g_logger.debug("Got checksum, value = " + checksum);
			return checksum;
		}

		throw new ServiceException(2, Packet.COMMAND_CALCULATE_CHECKSUM,
				3, new DeviceException(Packet.STATUS_NULL), false);
	}
	
	@Override
	public void resetTestFlags() throws ServiceException
	{
	}
	
	@Override
	public void invalidateTestFirmware() throws ServiceException
	{
	}
	
	@Override
	public void onTcpPacket(byte[] i_data)
	{
		// Pushes the packet and notifies while holding the lock that the UDP handler also
		// notifies. The assert, active only under -ea, compares byte 1, the command id, with the
		// current command.
		Object lock = getTcpLock();		
		synchronized (lock)
		{
			assert this.getCurrentCommand() ==  i_data[1];
			m_tcpResponsePackets.pushPacketAndNotify(i_data);
			lock.notify();
			return;
		}
	}
	
	/**
	 * Only logs; no state changes when the source stops sending.
	 */
	public void onSourceStoppedSending()
	{
		g_logger.debug("Got source stopped sending");
	}

	@Override
	public int getVersion()
	{
		return 0;
	}

	@Override
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
	{
		// Claims a packet only if it is a response to one of the four UDP commands this proxy
		// sends. It stores the packet and notifies the lock so the waiting sender can read it.
		// Requests and other commands return false and are left unclaimed.
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

		if(i_data.isResponse())
		{		
			switch(i_data.getCommandId())
			{			
				case Packet.COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL:
				{							
					g_logger.debug("Handling udp response packet COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL");
					Object lock = getTcpLock();
					synchronized (lock)
					{
						m_udpResponsePacket = i_data;				    
						lock.notify();
					}						

					return true;	   
				}
				case Packet.COMMAND_UDP_ECHO:
				{							
					g_logger.debug("Handling udp response packet COMMAND_UDP_ECHO");					
					Object lock = getTcpLock();
					synchronized (lock)
					{
						m_udpResponsePacket = i_data;				    
						lock.notify();
					}	

					return true;	   
				}
				case Packet.COMMAND_UDP_PING:
				{							
					g_logger.debug("Handling udp response packet COMMAND_UDP_ECHO");					
					Object lock = getTcpLock();
					synchronized (lock)
					{
						m_udpResponsePacket = i_data;				    
						lock.notify();
					}	

					return true;	   
				}
				case Packet.COMMAND_RESET:
				{							
					g_logger.debug("Handling udp response packet COMMAND_RESET");					
					Object lock = getTcpLock();
					synchronized (lock)
					{
						m_udpResponsePacket = i_data;				    
						lock.notify();
					}	

					return true;	   
				}				
				default:
				{
					return false;
				}
			}
		}
		
		return false;
	}
}
