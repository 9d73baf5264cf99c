/*
 * Runs update and region-read operations against one device over a TCP channel that is opened on
 * request via UDP. initiateUpdateTCPChannel must succeed first: it opens the channel and registers
 * this object as its receiver, so onTcpPacket queues each incoming TCP packet in
 * m_tcpResponsePackets, where later commands pop their replies. An update runs startUpdate,
 * writeUpdate, calculateUpdateChecksum and finishUpdate; writeUpdate records the image size that
 * calculateUpdateChecksum uses for its timeout. UDP replies reach the initiate call through
 * attemptToHandleUdpPacket and m_udpResponsePacket, and the synchronized command methods run one
 * at a time on this object.
 */
package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class UpdateServiceProxy extends AbstractTcpService implements IUpdateService, ITcpChannelReceiver {

	private static Logger g_logger = Logger.getLogger(UpdateServiceProxy.class);

	/**
	 * Device node that the UDP request targets and the TCP channel is opened to.
	 */
	private UdpTcpNode m_node = null;

	/**
	 * Filled by attemptToHandleUdpPacket and cleared before each initiate attempt.
	 */
	private Packet m_udpResponsePacket = null;

	/**
	 * Size of the last image passed to writeUpdate, -1 until then; it only sizes the checksum
	 * timeout.
	 */
	private int m_PreviousSize = -1;

	/**
	 * May be null, in which case the channel is never required to close for each update.
	 */
	private SystemInfo m_SystemInfo;

	public UpdateServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor, SystemInfo systemInfo) {
		super(i_processor);

		m_node = i_node;
		m_SystemInfo = systemInfo;
	}

	@Override
	public boolean isRequiredToCloseTcpChannelForEachUpdate() {
		if (m_SystemInfo != null) {
			// Only skin 20 with a friendly firmware revision of 1.1 or lower, e.g. "1.0", needs
			// the channel closed. The revision must parse as a double, otherwise
			// NumberFormatException is thrown.
			return m_SystemInfo.getSkin() == 20 && Double.parseDouble(m_SystemInfo.getFriendlyFirmwareRevision()) <= 1.1;
		}
		return false;
	}

	@Override
	public void waitBeforeWriteStateData() {
	}

	@Override
	public boolean isRequiredHardReset() {
		return false;
	}

	@Override
	public InvalidDataSection verifyUpdate(IProgressContext progress, byte[] i_Data, int i_region) {
		return null;
	}

	@Override
	public void writeSingleMemory(IProgressContext progressContext, int i_Start, int i_Data, MemoryType memoryType) throws ServiceException {
	}

	public synchronized boolean initiateUpdateTCPChannel() throws ServiceException {
		// Makes up to 3 attempts, each sending the request and waiting one UDP timeout. Only a
		// missing reply is retried; a non-OK status fails at once.
		int nCount = 0;

		do {
			g_logger.debug("Sending initiate firmware blah blah blah udp packet");
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, new InitiateUpdateTcpChannelCommand().getRawBytes());
			waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
			if (m_udpResponsePacket != null) {
				g_logger.debug("Got Response udp packet for TCP init...");
				if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK) {
					throw new ServiceException(2, Packet.COMMAND_INITIATE_UPDATE_TCP_CHANNEL, 7,
							new DeviceException(m_udpResponsePacket.getStatus()), false);
				} else {
					// try to open the channel...
					m_tcpChannelSender = openTcpChannel(m_node);
					// Registers this object so the device's TCP replies reach onTcpPacket and the
					// response queue.
					m_tcpChannelSender.setTcpChannelReceiver(this);
					return true;
				}
			}
			g_logger.info("Retry " + (nCount + 1));
			nCount++;
		} while (nCount < 3);

		// All 3 attempts timed out without a reply.
		throw new ServiceException(2, Packet.COMMAND_INITIATE_UPDATE_TCP_CHANNEL, 7,
				new DeviceException(Packet.STATUS_NULL), false);
	}

	public synchronized void startUpdate(int i_flags, int i_region) throws ServiceException {
		// send start firmware update packet
		sendTCPPacket(new StartUpdateCommand(i_flags, i_region), true, Definition.DEFAULT_TCP_TIMEOUT);
		// Takes the reply queued by onTcpPacket; null means none arrived, and a STATUS_NULL error
		// is raised.
		Packet firmPacketResponse = popResponsePacket();
		if (firmPacketResponse != null) {
			int nStatus = firmPacketResponse.getStatus();
			if (nStatus == Packet.STATUS_OK) {
				return;
			}
			throw new ServiceException(2, Packet.COMMAND_START_UDPATE, 7,
					new DeviceException(firmPacketResponse.getStatus()), false);
		}
		throw new ServiceException(2, Packet.COMMAND_START_UDPATE, 7, new DeviceException(Packet.STATUS_NULL),
				false);
	}

	public synchronized void writeUpdate(byte i_firmware[], int i_size, int i_region, IProgressContext progress)
			throws ServiceException {
		// Progress steps: the header phase ends at 5 percent, building the data packets at 20,
		// sending them at 95, and the done reply at 100.
		IProgressContext subProgress = progress.pushContext();
		subProgress.setLimitAsPercentage(5);

		assert (i_firmware.length == i_size);

		g_logger.debug("sending firmware header");

		// send firmware header packet
		m_PreviousSize = i_size;

		// The header's timeout scales with the image size through calculateDelay instead of using
		// the fixed default.
		int nDelay = calculateDelay(i_size);
		sendTCPPacket(new WriteUpdateHeaderCommand(i_size, i_region), true, nDelay);
		Packet firmPacketResponse = new Packet(m_tcpResponsePackets.popOptionalPacket());
		if (firmPacketResponse != null) {
			assert (firmPacketResponse.getStatus() == Packet.STATUS_OK);
			int nStatus = firmPacketResponse.getStatus();
			if (nStatus != Packet.STATUS_OK) {
				throw new ServiceException(2, Packet.COMMAND_WRITE_UDPATE_HEADER, 7,
						new DeviceException(firmPacketResponse.getStatus()), false);
			}
			g_logger.debug("Got firmware header response OK");
		}
		subProgress.setLimitAsPercentage(20);
		// send a bunch of firmware packets without waiting for a reply.
		byte[][] chops = getChoppedData(i_firmware, i_size);

		int nFirmWarePacketCount = chops.length;

		Packet firmwarePackets[] = new Packet[nFirmWarePacketCount];
		for (int lcv = 0; lcv < nFirmWarePacketCount; lcv++) {
			firmwarePackets[lcv] = new WriteUpdateDataCommand(chops[lcv]);
		}

		subProgress.setLimitAsPercentage(95);
		// Data packets are sent without waiting for a reply; only the done packet's reply below
		// confirms the whole transfer. Progress moves by (i + 1) / count, e.g. 4 packets give
		// 0.25, 0.5, 0.75 and 1.0.
		for (int loopCount = 0; loopCount < nFirmWarePacketCount; loopCount++) {
			subProgress.setProgressAsFraction((loopCount + 1d) / (double) (nFirmWarePacketCount));
			g_logger.debug("sending firmware data packet #" + loopCount);
			g_logger.debug("Index : " + loopCount + " : " + ByteUtil.getHexStringFromBytes(firmwarePackets[loopCount].getRawBytes()));
			sendTCPPacket(firmwarePackets[loopCount], false, 0);
		}

		// send the end firmware packet
		g_logger.debug("Sending firmware done packet");
		// This send waits with the default timeout, and its reply is popped next.
		sendTCPPacket(new WriteUpdateDoneCommand(), true, Definition.DEFAULT_TCP_TIMEOUT);
		subProgress.setLimitAsPercentage(100);
		firmPacketResponse = popResponsePacket();
		// if we got a response see when to see of it was OK or not...
		if (firmPacketResponse != null) {
			g_logger.debug("got firmware done response OK");
			int nStatus = firmPacketResponse.getStatus();
			if (nStatus == Packet.STATUS_OK) {
				return;
			}
			throw new ServiceException(2, Packet.COMMAND_WRITE_UPDATE_DONE, 7,
					new DeviceException(firmPacketResponse.getStatus()), false);
		}
		// there should have been a reply packet so there is an error...
		throw new ServiceException(2, Packet.COMMAND_WRITE_UPDATE_DONE, 7, new DeviceException(Packet.STATUS_NULL),
				false);
	}

	public boolean isChecksumRequired() {
		return true;
	}

	public synchronized int calculateUpdateChecksum(byte[] i_upgradeData, int i_checksumSeed, int i_region) throws ServiceException {
		g_logger.debug("Sending calculate firmware checksum packet, seed = " + i_checksumSeed);
		// Uses the size stored by writeUpdate. If nothing was written, -1 gives 2000 ms before the
		// floor at the default TCP timeout is applied.
		int nDelay = calculateDelay(m_PreviousSize);
		sendTCPPacket(new CalculateUpdateChecksumCommand(i_checksumSeed, i_region), true, nDelay);
		Packet firmPacketResponse = popResponsePacket();
		if (firmPacketResponse != null) {
			int nStatus = firmPacketResponse.getStatus();
			if (nStatus == Packet.STATUS_OK) {
				// The checksum word follows the 3 header bytes of the reply.
				return firmPacketResponse.GetWordAtByteOffset(3);
			}
			throw new ServiceException(2, Packet.COMMAND_GET_UDPATE_CHECKSUM, 7,
					new DeviceException(firmPacketResponse.getStatus()), false);
		}
		throw new ServiceException(2, Packet.COMMAND_GET_UDPATE_CHECKSUM, 7,
				new DeviceException(Packet.STATUS_NULL), false);
	}

	public synchronized void finishUpdate(boolean i_bVerified, int i_region) throws ServiceException {
		g_logger.debug("Sending finish firmware update packet");
		// The verified flag travels as one byte, 1 for true and 0 for false.
		int nVerify = 0;
		if (i_bVerified) {
			nVerify = 1;
		}

		sendTCPPacket(new FinishUpdateCommand(nVerify, i_region), true, Definition.DEFAULT_TCP_TIMEOUT);
		Packet firmPacketResponse = popResponsePacket();
		if (firmPacketResponse != null) {
			int nStatus = firmPacketResponse.getStatus();
			if (nStatus == Packet.STATUS_OK) {
				return;
			}
			throw new ServiceException(2, Packet.COMMAND_FINISH_UPDATE, 7,
					new DeviceException(firmPacketResponse.getStatus()), false);
		}

		// A missing reply is only an error when the update was marked verified; otherwise the
		// method returns quietly.
		if (nVerify == 1) {
			throw new ServiceException(2, Packet.COMMAND_FINISH_UPDATE, 7,
					new DeviceException(Packet.STATUS_NULL), false);
		}
	}

	public int getRebootDelay(int firmwareSize) {
		return calculateCloseDelay(firmwareSize);
	}

	private int calculateCloseDelay(int i_size) {
		// Uses the same formula as calculateDelay but with a 60000 ms floor. For 2000000 bytes:
		// 2000000 / 65336 = 30, plus 1, times 2000 gives 62000 ms. For 200000 bytes the result is
		// 8000, which is raised to 60000.
		int nDelay = (i_size / (65536 - 200) + 1) * 2000; // based on 64K region plus 2 seconds between regions.
		if (nDelay < 60000) {
			nDelay = 60000;
		}
		return nDelay;
	}

	private int calculateDelay(int i_size) {
		// Divides the size into 65336-byte steps, rounding down and then adding one, at 2000 ms
		// per step. For 200000 bytes: 3 + 1 = 4 steps gives 8000 ms, before the floor at the
		// default TCP timeout.
		int nDelay = (i_size / (65536 - 200) + 1) * 2000; // based on 64K region plus 2 seconds between regions.
		if (nDelay < Definition.DEFAULT_TCP_TIMEOUT) {
			nDelay = Definition.DEFAULT_TCP_TIMEOUT;
		}
		return nDelay;
	}

	private Packet popResponsePacket() {
		// A null from the queue becomes a null Packet, so callers can detect a missing reply.
		byte[] raw = m_tcpResponsePackets.popOptionalPacket();
		return raw == null ? null : new Packet(raw);
	}

	public int getCommunicationConstant(int i_FirmwareSize) {
		// Fixed value; the firmware size is not consulted.
		return 150000;
	}

	public void onTcpPacket(byte[] i_data) {
		Object lock = getTcpLock();
		synchronized (lock) {
			// Queues the packet and wakes a thread waiting on the tcp lock for the next reply.
			m_tcpResponsePackets.pushPacketAndNotify(i_data);
			lock.notify();
		}
	}

	public void onSourceStoppedSending() {
		g_logger.debug("Got source stopped sending");
	}

	public int getVersion() {
		return 0;
	}

	@Override
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
		if (i_data.isResponse()) {
			switch (i_data.getCommandId()) {
			// Wakes initiateUpdateTCPChannel, which then checks the stored packet's status.
			case Packet.COMMAND_INITIATE_UPDATE_TCP_CHANNEL: {
				g_logger.debug("Handling udp packet COMMAND_INITIATE_FIRMWARE_UPGRADE_TCP_CHANNEL");
				Object lock = getTcpLock();
				synchronized (lock) {
					m_udpResponsePacket = i_data;
					lock.notify();
				}
				return true;
			}
			// Replies with command id 255, logged as test packet responses, fill the same slot.
			case 255: {
				Object lock = getTcpLock();
				synchronized (lock) {
					g_logger.debug("got udp test packet response");
					m_udpResponsePacket = i_data;
					lock.notify();
				}
				return true;
			}
			default:
				break;
			}
		}

		// Requests and other responses are not claimed by this proxy.
		return false;
	}

	public synchronized byte[] readRegion(IProgressContext progress, int i_region) throws ServiceException {
		IProgressContext subProgress = progress.pushContext();
		// The first 1 percent covers the request; the data packets fill the range up to 99, and
		// the end packet sets 100.
		subProgress.setLimitAsPercentage(1);
		g_logger.debug("Sending read config region packet");
		sendTCPPacket(new ReadRegionCommand(i_region), true, Definition.DEFAULT_TCP_TIMEOUT);
		Packet firmPacketResponse = popResponsePacket();
		if (firmPacketResponse != null) {
			int nStatus = firmPacketResponse.getStatus();
			if (nStatus != Packet.STATUS_OK) {
				throw new ServiceException(2, Packet.COMMAND_READ_REGION, 7, new DeviceException(
						firmPacketResponse.getStatus()), false);
			}
			// The first reply carries the total region size as a double word after its 3 header
			// bytes, and the buffer is allocated at that size.
			int nRegionSize = firmPacketResponse.GetDWordAtByteOffset(3);

			// make a byte array of the right size for the region...
			byte regionData[] = new byte[nRegionSize];
			boolean bFinished = false;
			int nRegionBytesRead = 0;
			subProgress.setLimitAsPercentage(99);
			IProgressContext subProgress2 = progress.pushContext();
			// Reads streamed packets until one arrives that is not region data; that packet ends
			// the loop, and its contents are not checked.
			while (!bFinished) {
				if (m_tcpResponsePackets.isEmpty()) {
					// Waits only when nothing is queued, since several data packets may already
					// have arrived.
					waitForAsyncPacket(Definition.DEFAULT_TCP_TIMEOUT);
				}
				firmPacketResponse = popResponsePacket();
				// A timeout that leaves the queue empty aborts the read with STATUS_NULL.
				if (firmPacketResponse == null) {
					throw new ServiceException(2, Packet.COMMAND_READ_REGION, 7, new DeviceException(Packet.STATUS_NULL), false);
				}
				if (firmPacketResponse != null) {
					switch (firmPacketResponse.getCommandId()) {
					case Packet.COMMAND_READ_REGION_DATA: {
						// getData strips the 2-byte command and status prefix from each chunk.
						ReadRegionData rrd = new ReadRegionData(firmPacketResponse.getRawBytes());
						byte[] regionDataSub = rrd.getData();
						// Each chunk is appended at the running offset. For example, a 1000-byte
						// region sent as 400, 400 and 200 bytes lands at 0, 400 and 800, with
						// progress 0.4, 0.8 and 1.0.
						ByteUtil.copyMemoryPortion(regionData, nRegionBytesRead, regionDataSub, 0, regionDataSub.length);
						nRegionBytesRead += regionDataSub.length;
						subProgress2.setProgressAsFraction((double) nRegionBytesRead / (double) nRegionSize);
						break;
					}
					default: {
						subProgress.setLimitAsPercentage(100);
						subProgress.setProgressAsPercentage(100);
						bFinished = true;
						break;
					}
					}
				}
			}
			return regionData;
		}
		throw new ServiceException(2, Packet.COMMAND_READ_REGION, 7, new DeviceException(Packet.STATUS_NULL), false);
	}

	@Override
	public void notifyUpgradeOnUnitDisconnected() {
	}

	@Override
	public String readRFConfigurationData(Unit i_unit) throws ServiceException {
		// Returns METHOD_NOT_IMPLEMENTED without contacting the device.
		return METHOD_NOT_IMPLEMENTED;
	}

	@Override
	public void finalizeUpdateOperation(Unit i_unit) throws ServiceException {
	}

}
