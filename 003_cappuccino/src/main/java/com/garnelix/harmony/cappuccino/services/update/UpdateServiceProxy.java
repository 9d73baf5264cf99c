/*
 * Runs an update of a node's memory regions over a UDP and TCP pair. initiateUpdateTCPChannel asks
 * over UDP for a TCP channel and opens it. startUpdate, writeUpdate, calculateUpdateChecksum and
 * finishUpdate then each send a TCP command and pop replies from the inherited
 * m_tcpResponsePackets queue, mostly throwing ServiceException on a missing reply or a status
 * other than 1. On the receiving side, onTcpPacket fills that queue and attemptToHandleUdpPacket
 * fills m_udpResponsePacket, both notifying on the getTcpLock object. writeUpdate must run before
 * calculateUpdateChecksum because it records the size that sets the checksum timeout.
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
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

// ==============================================================================================
//                                          Class
// ==============================================================================================
public class UpdateServiceProxy 
	extends AbstractTcpService
	implements IUpdateService, ITcpChannelReceiver 
{
    static private Logger g_logger = Logger.getLogger(UpdateServiceProxy.class);
    
    /**
     * Timeout in milliseconds used by the fixed-length waits and as the floor of calculateDelay.
     */
    static final int COMMAND_TIMEOUT = 30000;

    /**
     * Block size used only by the two delay formulas; the data packet size is chosen in
     * getChoppedData.
     */
    private static final int UPDATE_DATA_PACKET_SIZE = 65336;

    // =========================== Private members ======================================
    private UdpTcpNode m_node = null;

    /**
     * Written by attemptToHandleUdpPacket under the tcp lock and read by initiateUpdateTCPChannel
     * after its wait.
     */
    private Packet m_udpResponsePacket = null;
    
    /**
     * Last firmware size written; the initial -1 gives calculateDelay(-1) = (0 + 1) * 2000 = 2000,
     * which is raised to 30000.
     */
    private int m_PreviousSize = -1;

    private SystemInfo m_SystemInfo = null;

    // ============================================================================
    //                                Public methods
    // ============================================================================

	/**
     * Construction
     */
    public UpdateServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor, SystemInfo systemInfo) {
        super(i_processor);
        m_node = i_node;
        m_SystemInfo = systemInfo;
    }
    
    // =================================== IUpdateService =============================
    /**
     * Only skin 0x14 with firmware revision 1.1 or older needs the TCP channel closed for each update.
     */
    public boolean isRequiredToCloseTcpChannelForEachUpdate()
    {
    	if (null != m_SystemInfo)
    	{
    		// The revision is parsed only when the skin matches, because && short-circuits; a
    		// revision such as "1.1" gives true, "1.2" gives false, and a non-numeric string makes
    		// parseDouble throw NumberFormatException.
    		return m_SystemInfo.getSkin() == 0x14 && Double.parseDouble(m_SystemInfo.getFriendlyFirmwareRevision()) <= 1.1;
    	}
    	return false;
    }

    public void waitBeforeWriteStateData() {
	}

    public boolean isRequiredHardReset()
    {
    	return false;
    }
    
	@Override
	public InvalidDataSection verifyUpdate(IProgressContext progress, byte[] i_Data, int regionId) {
		return null;
	}

	@Override
	public void writeSingleMemory(IProgressContext progressContext,
			int startAddress, int value, MemoryType memoryType)
			throws ServiceException {
	}

	public synchronized boolean initiateUpdateTCPChannel() throws ServiceException {
	    // Up to three attempts. The response field is cleared before each send so a reply from an
	    // earlier attempt cannot be mistaken for this one.
	    for (int r = 0; r < 3; r++) {
	    	g_logger.debug("Sending initiate firmware blah blah blah udp packet");
	        m_udpResponsePacket = null;
	        sendUdpPacket(m_node, 1, new InitiateUpdateTcpChannelCommand().getRawBytes());
	        waitForAsyncPacket(10000);
	        if (m_udpResponsePacket != null)	{
	        	g_logger.debug("Got Response udp packet for TCP init...");
	        	// A reply with a bad status throws at once without retrying; only a missing reply
	        	// leads to another attempt.
	        	if (m_udpResponsePacket.getStatus() != 1) {
	        		throw new ServiceException(2,
	            			64, 7, new DeviceException(m_udpResponsePacket.getStatus()), false);
	        	}
	        	else {
		            // Registering this object as receiver is what routes later TCP replies into
		            // onTcpPacket and so into the response queue the other operations pop from.
		            m_tcpChannelSender = openTcpChannel(m_node);
		            m_tcpChannelSender.setTcpChannelReceiver(this);
		            return true;
		        }
	        }
	        else {
	            g_logger.info("Retry " + (r + 1));
	        }
	    }
	    
	    // Reached only after all three 10-second waits saw no reply.
	    throw new ServiceException(2,
    			64, 7, new DeviceException(0), false);
	    
	}

	public synchronized void startUpdate(int i_flags, int regionId) throws ServiceException {
		sendTCPPacket(new StartUpdateCommand(i_flags, regionId), true, COMMAND_TIMEOUT);

        Packet tcpPacket = popResponsePacket();
        if (tcpPacket != null) {
            if (tcpPacket.getStatus() != 1) {
        		throw new ServiceException(2,
            			65, 7, new DeviceException(tcpPacket.getStatus()), false);
            }

        }
        else	{
    		throw new ServiceException(2,
        			65, 7, new DeviceException(0), false);
        }
	}

    public synchronized void writeUpdate(byte[] i_firmware, final int i_size, int regionId, IProgressContext progress) throws ServiceException {
    	IProgressContext writeUpdateProggres = progress.pushContext();
    	writeUpdateProggres.setLimitAsPercentage(5);
        assert (i_firmware.length == i_size);

        // 1. Send Header
    	
        g_logger.debug("sending firmware header");
        // Stored for calculateUpdateChecksum, which sizes its wait from it.
        m_PreviousSize = i_size;
        // Example: i_size 200000 gives 200000 / 65336 = 3, plus 1 makes 4 blocks, 4 * 2000 = 8000
        // ms, raised to the 30000 floor.
        int delay = calculateDelay( i_size );
        sendTCPPacket(new WriteUpdateHeaderCommand(i_size, regionId), true, delay);
        
        Packet tcpPacketForHeader = new Packet(m_tcpResponsePackets.popOptionalPacket());
        if (tcpPacketForHeader != null) {
    		assert (tcpPacketForHeader.getStatus() == 1);

            // A header reply with a bad status throws; the assert above only fires when assertions
            // are enabled.
            if (tcpPacketForHeader.getStatus() != 1) {
        		throw new ServiceException(2,
            			66, 7, new DeviceException(tcpPacketForHeader.getStatus()), false);
            }

            g_logger.debug("Got firmware header response OK");
            
        }

        
        writeUpdateProggres.setLimitAsPercentage(20);
        // 2. Chop firmware to packets

        byte[][] data = getChoppedData(i_firmware, i_size);

        // 3. for each packet:
        int numberOfPackets = data.length;
        // All data packets are built before any is sent, so progress within the 20 to 95 percent
        // band reflects only sending.
        Packet updateTCPDataPackets[] = new Packet[numberOfPackets];
        for (int i=0 ; i < numberOfPackets ; i++) {
            updateTCPDataPackets[i] = new WriteUpdateDataCommand(data[i]);
        }

        writeUpdateProggres.setLimitAsPercentage(95);
        for (int i=0 ; i < numberOfPackets ; i++) 	{
        	// Fraction after each send, for example with 4 packets: 0.25, 0.5, 0.75, 1.0.
        	writeUpdateProggres.setProgressAsFraction((double)(i+1) / (double)(numberOfPackets));
            g_logger.debug("sending firmware data packet #" + i);
            g_logger.debug("Index : " + i + " : " + ByteUtil.getHexStringFromBytes(updateTCPDataPackets[i].getRawBytes()));
            // Data packets pass false and 0 and no reply is popped for them; only the header and
            // the done packet are followed by a pop.
            sendTCPPacket(updateTCPDataPackets[i], false, 0);
        }
        // 4. When complete, send done packet
        
        g_logger.debug("Sending firmware done packet");
        sendTCPPacket(new WriteUpdateDoneCommand(), true, COMMAND_TIMEOUT); 
        writeUpdateProggres.setLimitAsPercentage(100);
        Packet tcpPacketForDone = popResponsePacket();
        if (tcpPacketForDone != null) {
        	g_logger.debug("got firmware done response OK");

            if (tcpPacketForDone.getStatus() != 1) {
        		throw new ServiceException(2,
            			68, 7, new DeviceException(tcpPacketForDone.getStatus()), false);
            }

        }
        else
        {
    		throw new ServiceException(2,
        			68, 7, new DeviceException(0), false);
        }            	
        
    }
    
    /**
     * When it is true, calculate checksum is done.
     * @return true
     */
    public boolean isChecksumRequired() {
        return true;
    }

    public synchronized int calculateUpdateChecksum(byte[] i_firmware, int i_seed, int regionId) throws ServiceException {
        g_logger.debug("Sending calculate firmware checksum packet, seed = " + i_seed);
        // Uses the size from the last writeUpdate; without one, m_PreviousSize is -1 and the wait
        // falls back to 30000 ms.
        int delay = calculateDelay (m_PreviousSize);
        sendTCPPacket(new CalculateUpdateChecksumCommand(i_seed, regionId), true, delay);

        
        Packet tcpPacket = popResponsePacket();
        
        if (tcpPacket == null){
            throw new ServiceException(2,
        			69, 7, new DeviceException(0), false);
        }
        else {
	        int status = tcpPacket.getStatus();
	        if (status == 1) {
				// checksum is the word at byte offset 3
	            int checksum = tcpPacket.GetWordAtByteOffset(3);

	            return checksum;
	        }
	        else {
	    		throw new ServiceException(2,
	        			69, 7, new DeviceException(tcpPacket.getStatus()), false);
	        }
	
        }
    }

    public synchronized void finishUpdate(boolean i_validate, int regionId) throws ServiceException {
        g_logger.debug("Sending finish firmware update packet");

		// The boolean is sent to the device as 1 or 0.
		int validate = 0;
		if (i_validate)
		{
			validate = 1;
		}
		
        sendTCPPacket(new FinishUpdateCommand(validate, regionId), true, COMMAND_TIMEOUT);

        Packet tcpPacket = popResponsePacket();
        if (tcpPacket != null) {
        
            if (tcpPacket.getStatus() != 1) {
        		throw new ServiceException(2,
            			70, 7, new DeviceException(tcpPacket.getStatus()), false);
            }

        }
        else if (validate == 1){
    		throw new ServiceException(2,
        			70, 7, new DeviceException(0), false);
        }
        
    }

    public int getRebootDelay(int i_size){
    	// Example: 2000000 bytes gives 2000000 / 65336 = 30, plus 1 makes 31 blocks, 31 * 2000 =
    	// 62000 ms, which is above the 60000 floor.
    	return calculateCloseDelay(i_size) ;
    }

    public int getCommunicationConstant(final int size) {
    	// 150 s
        return 150000;
    }
    
    /**
     * 2 seconds per started block of UPDATE_DATA_PACKET_SIZE bytes, at least one minute.
     * @param i_size firmware size
     * @return Delay in milliseconds.
     */
    private int calculateCloseDelay(int i_size) {
	    int delay;
	    // The +1 adds a block even for exact multiples, so 0 bytes still counts as one block of
	    // 2000 ms before the floor applies.
	    delay = (i_size / UPDATE_DATA_PACKET_SIZE) + 1;
        delay = (delay * 2000); // 2 seconds delay
	    delay = (delay < 60000) ? 60000 : delay;
        return delay;
    }    

    /**
     * 2 seconds per started block of UPDATE_DATA_PACKET_SIZE bytes, at least COMMAND_TIMEOUT.
     * @param i_size firmware size
     * @return Delay in milliseconds.
     */
    private int calculateDelay(int i_size) {
	    int delay;
	    // Same block formula as calculateCloseDelay, but floored at COMMAND_TIMEOUT (30000)
	    // instead of 60000.
	    delay = (i_size / UPDATE_DATA_PACKET_SIZE) + 1;
        delay = (delay * 2000); // 2 seconds delay
	    delay = (delay < COMMAND_TIMEOUT) ? COMMAND_TIMEOUT : delay;
        return delay;
    }
    
    private Packet popResponsePacket() {
        // Returns null when the queue yields nothing, which callers treat as a missing reply.
        byte[] raw = m_tcpResponsePackets.popOptionalPacket();
        return (raw == null) ? null : new Packet(raw);
    }

	@Override
	public int getVersion() {
		return 0;
	}

	// =================================== ITcpChannelReceiver  ========================
    public void onTcpPacket(byte[] tcpPacket) {
        Object tcpLock = getTcpLock();
        // The push and the notify happen under the lock, so a thread waiting on the same lock
        // object is woken once the packet is queued.
        synchronized (tcpLock) {
        	m_tcpResponsePackets.pushPacketAndNotify(tcpPacket);
            tcpLock.notify();
        }
    }

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver#onSourceStoppedSending()
	 */
	public void onSourceStoppedSending() {
        g_logger.debug("Got source stopped sending");
	}

    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

		boolean handled = false;
        // Only responses are considered; requests and other command ids return false so the packet
        // is not claimed here.
        if (i_data.isResponse()) {
    		switch (i_data.getCommandId()) {
	    		case 64: // initiate firmware upgrade TCP channel
	    			g_logger.debug("Handling udp packet COMMAND_INITIATE_FIRMWARE_UPGRADE_TCP_CHANNEL");
	    	        Object tcpLock = getTcpLock();
	    	        synchronized (tcpLock) {
	    	            // Set under the lock before notify, so initiateUpdateTCPChannel sees the
	    	            // packet as soon as its wait returns.
	    	            m_udpResponsePacket = i_data;
	    	            tcpLock.notify();
	    	        }
	                handled = true;
	                break;           	
	    		case 255: // test packet
	    			Object lock = getTcpLock();
	            	synchronized (lock) {
	        			g_logger.debug("got udp test packet response");
	        			// A test response is stored in the same field as the channel reply, so it
	        			// also ends a pending initiate wait and is checked for status 1 there.
	        			m_udpResponsePacket = i_data;
	            		lock.notify();
	            	}
	    			handled = true;
	    			break;
	    		default: // leave as 'false'
	    			break;
	    	}
        }
    	return handled;
	}

	@Override
	public synchronized byte[] readRegion(IProgressContext progress, int regionId)
			throws ServiceException {
		IProgressContext readRegionProgress = progress.pushContext();
		int size = 0;
		readRegionProgress.setLimitAsPercentage(1.f);
        g_logger.debug("Sending read config region packet");
        sendTCPPacket(new ReadRegionCommand(regionId), true, COMMAND_TIMEOUT);

        Packet tcpPacket = popResponsePacket();
        if (tcpPacket != null) {        
            int status = tcpPacket.getStatus();
            if (status == 1) {
				// region size is the dword at byte offset 3
	            size = tcpPacket.GetDWordAtByteOffset(3);
	            // A negative size read from the reply is rejected before the array is allocated.
	            if (size < 0) {
	        		throw new ServiceException(2,
	            			71, 7, new DeviceException(0), false);
	            }
	            byte[] region = new byte[size];
	            boolean finished = false;
	            int index = 0;
	            readRegionProgress.setLimitAsPercentage(99.0);
	    		IProgressContext page = progress.pushContext();

	            
	            // data packets (72) follow until any other packet ends the region
	            while (!finished) {
	                // The method waits only when the queue is empty; packets that are already
	                // queued are consumed without waiting.
	                if (m_tcpResponsePackets.isEmpty()) {
	                	waitForAsyncPacket(COMMAND_TIMEOUT);
	            	}
	            	
	                tcpPacket = popResponsePacket();
	                if (tcpPacket != null)
	                {
						switch(tcpPacket.getCommandId())
						{
						case 72:
							ReadRegionData data = new ReadRegionData(tcpPacket.getRawBytes());
							byte[] ba = data.getData();
							// Bounds the copy. Example: with size 10, chunks of 6 and 4 fill
							// indexes 0 to 9 with progress 0.6 then 1.0, while a chunk of 5 after
							// the first 6 exceeds the 4 bytes left and throws.
							if (ba == null || ba.length > size - index) {
				        		throw new ServiceException(2,
				            			71, 7, new DeviceException(0), false);
							}
							ByteUtil.copyMemoryPortion(region, index, ba, 0, ba.length);
							index = index+ba.length;
							page.setProgressAsFraction(index/(1.0*size));
							break;
						// Any command id other than 72 ends the region. If fewer than size bytes
						// arrived, the tail of the array keeps Java's default zeros.
						default:
                        	readRegionProgress.setLimitAsPercentage(100.0);
                        	readRegionProgress.setProgressAsPercentage(100.0);
                        	finished = true;
							break;
						}
	                }
	                else {
	            		// An empty pop after the wait means the stream stalled, so the whole read
	            		// fails.
	            		throw new ServiceException(2,
	            			71, 7, new DeviceException(0), false);
	                }
	           }
	            

                return region;
            }
            else {
        		throw new ServiceException(2,
            			71, 7, new DeviceException(status), false);
            }
    
        }
        else {
    		throw new ServiceException(2,
        			71, 7, new DeviceException(0), false);

        }
	}			
	
	@Override
	public void notifyUpgradeOnUnitDisconnected() 
	{
	}

	@Override
	public String readRFConfigurationData(Unit i_unit) 	throws ServiceException 
	{
		 return METHOD_NOT_IMPLEMENTED;
	}

	@Override
	public void finalizeUpdateOperation(Unit i_unit) throws ServiceException 
	{
	}
}
