/*
 * Drives an update or region read on a remote node from the host side: it asks the node over UDP
 * to open a TCP channel, then sends start, header, chopped data, done, checksum and finish
 * commands over that channel and checks the status of each reply. Replies arrive through
 * callbacks: attemptToHandleUdpPacket stores the UDP answer in m_udpResponsePacket and onTcpPacket
 * queues TCP answers in m_tcpResponsePackets, each notifying the shared TCP lock.
 * initiateUpdateTCPChannel must succeed before the TCP commands, since it sets m_tcpChannelSender,
 * and writeUpdate records the size that calculateUpdateChecksum later turns into a wait. A reply
 * with status 1 counts as success; any other status becomes a ServiceException carrying that
 * status in a DeviceException, and a missing reply carries code 0.
 */
package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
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
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class UpdateServiceProxy extends AbstractTcpService implements IUpdateService, ITcpChannelReceiver
{
    private static Logger g_logger = Logger.getLogger(UpdateServiceProxy.class);

    private UdpTcpNode m_node = null;
    /**
     * Set only by attemptToHandleUdpPacket and cleared before each UDP attempt, so a non-null
     * value after the wait means that attempt was answered.
     */
    private Packet m_udpResponsePacket = null;
    /**
     * Size from the last writeUpdate, -1 until then; calculateUpdateChecksum sizes its wait from
     * it, and -1 gives ((-1/65336)+1)*2000 = 2000 ms, raised to the 30000 ms floor.
     */
    private int m_PreviousSize = -1;
    private SystemInfo m_SystemInfo;

    public UpdateServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor, SystemInfo systemInfo)
    {
        super(i_processor);
        m_node = i_node;
        m_SystemInfo = systemInfo;
    }

    public boolean isRequiredToCloseTcpChannelForEachUpdate()
    {
        if (m_SystemInfo != null)
        {
            // True only for skin 20 with a friendly firmware revision at or below 1.1; the
            // revision is parsed as a double, so "1.05" qualifies and "1.2" does not, and a
            // non-numeric revision throws NumberFormatException.
            return (m_SystemInfo.getSkin() == 20) && Double.parseDouble(m_SystemInfo.getFriendlyFirmwareRevision()) <= 1.1;
        }
        return false;
    }

    public void waitBeforeWriteStateData()
    {
        //do nothing
    }

    public boolean isRequiredHardReset()
    {
        return false;
    }

    /**
     * Nothing is checked against the device here; the result is always null.
     */
    public InvalidDataSection verifyUpdate(IProgressContext progress, byte[] i_Data, int regionId)
    {
        return null;
    }

    public void writeSingleMemory(IProgressContext progressContext, int startAddress, int value, MemoryType memoryType) throws ServiceException
    {
        //do nothing
    }

    public synchronized void initiateUpdateTCPChannel() throws ServiceException
    {
        // Up to three attempts, each waiting up to 10000 ms for the UDP reply; a timeout only logs
        // and tries again.
        for (int retry = 0; retry < 3; retry++)
        {
            g_logger.debug("Sending initiate firmware blah blah blah udp packet");
            // Cleared before sending so a reply left from an earlier attempt is not taken as the
            // answer to this one.
            m_udpResponsePacket = null;
            sendUdpPacket(m_node, 1, new InitiateUpdateTcpChannelCommand().getRawBytes());

            waitForAsyncPacket(10000);
            if (m_udpResponsePacket != null)
            {
                g_logger.debug("Got Response udp packet for TCP init...");
                if (m_udpResponsePacket.getStatus() == 1)
                {
                    // The receiver is set to this object so later TCP replies reach onTcpPacket
                    // and fill m_tcpResponsePackets.
                    m_tcpChannelSender = openTcpChannel(m_node);
                    m_tcpChannelSender.setTcpChannelReceiver(this);
                }
                else
                {
                    throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
                }
                return;
            }
            g_logger.info("Retry " + (retry + 1));
        }
        // Reached only when all three attempts got no reply.
        throw new ServiceException(new DeviceException(0));
    }

    public synchronized void startUpdate(int i_flags, int regionId) throws ServiceException
    {
        sendTCPPacket(new StartUpdateCommand(i_flags, regionId), true, 30000);

        // No queued reply after the 30000 ms send is reported as device error 0.
        Packet responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null)
        {
            if (responsePacket.getStatus() != 1)
            {
                throw new ServiceException(new DeviceException(responsePacket.getStatus()));
            }
        }
        else
        {
            throw new ServiceException(new DeviceException(0));
        }
    }

    public synchronized void writeUpdate(byte[] i_firmware, int i_size, int regionId, IProgressContext progress) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        childProgress.setLimitAsPercentage(5);

        assert (i_firmware.length == i_size);
        g_logger.debug("sending firmware header");
        m_PreviousSize = i_size;
        // The same wait formula as the checksum request, from the full image size: 200000 bytes
        // gives 8000 ms, raised to 30000.
        int delay = calculateDelay(i_size);
        sendTCPPacket(new WriteUpdateHeaderCommand(i_size, regionId), true, delay);

        Packet responsePacket = new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null)
        {
            assert (responsePacket.getStatus() == 1);
            if (responsePacket.getStatus() != 1)
            {
                throw new ServiceException(new DeviceException(responsePacket.getStatus()));
            }
            else
            {
                g_logger.debug("Got firmware header response OK");
            }
        }

        childProgress.setLimitAsPercentage(20);

        Packet[] packets;

        // The image is split by the inherited getChoppedData, and every data command is built
        // before any is sent, between the 5 and 20 percent progress marks.
        byte[][] data = getChoppedData(i_firmware, i_size);
        int numberOfPackets = data.length;
        packets = new Packet[numberOfPackets];
        for (int i = 0; i < numberOfPackets; i++)
        {
            packets[i] = new WriteUpdateDataCommand(data[i]);
        }

        childProgress.setLimitAsPercentage(95);
        for (int i = 0; i < numberOfPackets; i++)
        {
            // Progress counts packets, not bytes: with 4 packets it reports 0.25, 0.5, 0.75 and
            // 1.0.
            childProgress.setProgressAsFraction((double)(i + 1) / (double)numberOfPackets);
            g_logger.debug("sending firmware data packet #" + i);
            g_logger.debug("Index : " + i + " : " + ByteUtil.getHexStringFromBytes(packets[i].getRawBytes()));
            // Data packets go out with false and 0, unlike the header and done commands, and no
            // reply is read per chunk; the done reply below is the one checked.
            sendTCPPacket(packets[i], false, 0);
        }

        g_logger.debug("Sending firmware done packet");
        sendTCPPacket(new WriteUpdateDoneCommand(), true, 30000);
        childProgress.setLimitAsPercentage(100);

        responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null)
        {
            g_logger.debug("got firmware done response OK");
            if (responsePacket.getStatus() != 1)
            {
                throw new ServiceException(new DeviceException(responsePacket.getStatus()));
            }
        }
        else
        {
            throw new ServiceException(new DeviceException(0));
        }
    }

    public boolean isChecksumRequired()
    {
        return true;
    }

    public synchronized int calculateUpdateChecksum(byte[] i_firmware, int i_seed, int regionId) throws ServiceException
    {
        g_logger.debug("Sending calculate firmware checksum packet, seed = " + i_seed);
        // The wait is sized from m_PreviousSize rather than from i_firmware, so it follows the
        // last writeUpdate.
        int delay = calculateDelay(m_PreviousSize);
        sendTCPPacket(new CalculateUpdateChecksumCommand(i_seed, regionId), true, delay);
        Packet responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null)
        {
            int status = responsePacket.getStatus();
            if (status == 1)
            {
                // The checksum is read as the word at byte offset 3 of the reply.
                int checksum = responsePacket.GetWordAtByteOffset(3);
                return checksum;
            }
            else
            {
                throw new ServiceException(new DeviceException(responsePacket.getStatus()));
            }
        }
        else
        {
            throw new ServiceException(new DeviceException(0));
        }
    }

    public synchronized void finishUpdate(boolean i_validate, int regionId) throws ServiceException
    {
        g_logger.debug("Sending finish firmware update packet");
        int validate = 0;
        if (i_validate)
        {
            validate = 1;
        }

        sendTCPPacket(new FinishUpdateCommand(validate, regionId), true, 30000);

        Packet responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null)
        {
            // A missing reply is accepted when validation was not asked for.
            if (responsePacket.getStatus() != 1)
            {
                throw new ServiceException(new DeviceException(responsePacket.getStatus()));
            }
        }
        else if (validate == 1)
        {
            // Only reached when validation was asked for and no reply came.
            throw new ServiceException(new DeviceException(0));
        }
    }

    public int getRebootDelay(int size)
    {
        return calculateCloseDelay(size);
    }

    public int getCommunicationConstant(int size)
    {
        // Fixed at 150000 whatever the size.
        return 150000;
    }

    // two seconds per block of data, at least one minute
    private int calculateCloseDelay(int i_size)
    {
        // Integer division counts started blocks: 200000 bytes gives 200000/65336 = 3, plus 1 is 4
        // blocks and 8000 ms, raised to 60000; 2000000 bytes gives 31 blocks and 62000 ms, which
        // stands.
        int delay = ((i_size / 65336) + 1) * 2 * 1000;
        if (delay < 60000)
        {
            delay = 60000;
        }
        return delay;
    }

    // two seconds per block of data, at least thirty seconds
    private int calculateDelay(int i_size)
    {
        // Same block count as calculateCloseDelay with a lower floor: 200000 bytes gives 8000 ms,
        // raised to 30000, while 2000000 bytes gives 62000 ms.
        int delay = ((i_size / 65336) + 1) * 2 * 1000;
        if (delay < 30000)
        {
            delay = 30000;
        }
        return delay;
    }

    private static Packet toPacket(byte[] i_raw)
    {
        // Keeps a null raw reply as null so callers can test for a missing reply instead of
        // wrapping nothing.
        return (i_raw != null) ? new Packet(i_raw) : null;
    }

    @Override
    public void onTcpPacket(byte[] i_data)
    {
        Object lock = getTcpLock();
        synchronized (lock)
        {
            // The push and the notify happen under the TCP lock, so a thread waiting on that lock
            // finds the packet queued once woken.
            m_tcpResponsePackets.pushPacketAndNotify(i_data);
            lock.notify();
        }
    }

    @Override
    public void onSourceStoppedSending()
    {
        g_logger.debug("Got source stopped sending");
    }

    public int getVersion()
    {
        return 0;
    }

    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
    {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
        // Only responses are taken; requests and other command ids return false, marking the
        // packet as not handled here.
        if (i_data.isResponse())
        {
            switch (i_data.getCommandId())
            {
                // Replies 0xFF and 64 are stored the same way and wake whichever call is waiting,
                // so either one satisfies the non-null check in initiateUpdateTCPChannel.
                case 0xFF:
                {
                    Object lock = getTcpLock();
                    synchronized (lock)
                    {
                        g_logger.debug("got udp test packet response");
                        m_udpResponsePacket = i_data;
                        lock.notify();
                    }
                    return true;
                }
                case 64:
                {
                    g_logger.debug("Handling udp packet COMMAND_INITIATE_FIRMWARE_UPGRADE_TCP_CHANNEL");
                    Object lock = getTcpLock();
                    synchronized (lock)
                    {
                        m_udpResponsePacket = i_data;
                        lock.notify();
                    }
                    return true;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public synchronized byte[] readRegion(IProgressContext progress, int region) throws ServiceException
    {
        IProgressContext childProgress = progress.pushContext();
        byte[] data = null;
        int size = 0;
        childProgress.setLimitAsPercentage(1);

        g_logger.debug("Sending read config region packet");
        sendTCPPacket(new ReadRegionCommand(region), true, 30000);

        Packet responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
        if (responsePacket != null)
        {
            int status = responsePacket.getStatus();
            if (status == 1)
            {
                // The total region size is the dword at byte offset 3 and fixes the buffer length.
                size = responsePacket.GetDWordAtByteOffset(3);
                data = new byte[size];
                int offset = 0;
                boolean done = false;
                childProgress.setLimitAsPercentage(99);
                IProgressContext readProgress = progress.pushContext();
                // Chunk packets are read until one with another command id arrives, which ends the
                // read; a 30000 ms wait with nothing queued throws device error 0.
                while (!done)
                {
                    waitForAsyncPacket(30000);
                    responsePacket = toPacket(m_tcpResponsePackets.popOptionalPacket());
                    if (responsePacket != null)
                    {
                        switch (responsePacket.getCommandId())
                        {
                            case 72:
                                ReadRegionData readRegionData = new ReadRegionData(responsePacket.getRawBytes());
                                byte[] newData = readRegionData.getData();
                                ByteUtil.copyMemoryPortion(data, offset, newData, 0, newData.length);
                                offset += newData.length;
                                // For a 1000-byte region sent as 400, 400 and 200 bytes, progress
                                // goes 0.4, 0.8, 1.0.
                                readProgress.setProgressAsFraction((double)offset / (double)size);
                                break;
                            default:
                                childProgress.setLimitAsPercentage(100);
                                childProgress.setProgressAsPercentage(100);
                                done = true;
                        }
                    }
                    else
                    {
                        throw new ServiceException(new DeviceException(0));
                    }
                }
                return data;
            }
            else
            {
                throw new ServiceException(new DeviceException(status));
            }
        }
        else
        {
            throw new ServiceException(new DeviceException(0));
        }
    }
}
