package com.garnelix.harmony.io.bridge;

import com.garnelix.harmony.io.IoPacket;
import com.garnelix.harmony.io.IoPipe;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.bridge.IBridge;

import org.apache.log4j.Logger;

/**
 * I/O pipe used to communicate with devices.
 */
public class BridgeIoPipe implements IoPipe
{
    /**
     * Continuous reading is not supported by this pipe.
     *
     * @param o_ReadPacket the packet in which data would be stuffed
     */
    public boolean ContinuousRead(IoPacket o_ReadPacket) {
        assert false; //not used
        return false;
    }

    /**
     * Continuous reading is not supported by this pipe.
     */
    public boolean StopContinuousRead() {
        assert false; //not used
        return false;
    }

    /**
     * Continuous reading is not supported by this pipe.
     */
    public boolean StartContinuousRead() {
        assert false; // not used
        return false;
    }



    /**
     * Construct the IO pipe with the specified packet size and I/O channel.
     *
     * @param packetSize the packet size for this device.
     * @param channel the I/O channel.
     */
    public BridgeIoPipe(IBridge channel, int packetSize)
    {
        this(channel, packetSize, 0, 0, 0, 0);
    }

    /**
     * Construct the IO pipe with the specified packet size and I/O channel.
     *
     * @param packetSize the packet size for this device.
     * @param channel the I/O channel.
     */
    public BridgeIoPipe(IBridge channel, int packetSize, int token, int vid, int pid, int revNumber)
    {
        super();
        assert(packetSize > 0);
        m_bridge = channel;
        m_packetSize = packetSize;
        m_token = token;
        m_vendorID = vid;
        m_productID = pid;
        m_versionNumber = revNumber;
    }

    /**
     * The DeviceToken for this device
     * @return token of the device
     */
    public int getToken()
    {
        return m_token;
    }

    public int getVendorID()
    {
        return m_vendorID;
    }

    public int getProductID()
    {
        return m_productID;
    }

    public int getVersionNumber()
    {
        return m_versionNumber;
    }

    public int GetInputPacketSize()
    {
        return m_packetSize;
    }

    public int GetOutputPacketSize()
    {
        return m_packetSize;
    }

    public IoPacket GetInputPacket()
    {
        return new IoPacket(IoPacket.PACKET_INPUT, GetInputPacketSize());
    }

    public IoPacket GetOutputPacket()
    {
        return new IoPacket(IoPacket.PACKET_OUTPUT, GetOutputPacketSize());
    }

    public void Invalidate()
    {
        m_bridge.disconnect();
    }

    public boolean IsValid()
    {
        if (m_bridge.isReconnectable())
            return true;

        return m_bridge.isConnected();
    }

    /**
     * Write to the pipe all of the write packets and then read from the pipe all of the read packets.
     *
     * @param writePackets the packets to write to the device.
     * @param readPackets the packets to read from the device.
     *
     * @return true if the call was successful.
     */
    public boolean WriteReadPackets(IoPacket writePackets[], IoPacket readPackets[])
    {
        return WriteReadPacketsWithOverride(writePackets, readPackets, 0);
    }

    public boolean WriteReadPacketsWithOverride(IoPacket[] i_WritePackets, IoPacket[] i_ReadPackets,
        int i_TimeoutOverride)
    {

        if (m_bridge != null)
        {
            for(int packetCount = 0; packetCount < i_WritePackets.length; packetCount++){
                IoPacket packet = i_WritePackets[packetCount];
                String dataString = ByteUtil.getHexStringFromBytes(packet.GetRawData());
                m_bridge.sendDataString(dataString);
            }
            int readCount = 0;
            // no override (0): wait for the reply, as the bridge's input stream does
            long timeoutTime = i_TimeoutOverride > 0 ? System.currentTimeMillis() + i_TimeoutOverride : Long.MAX_VALUE;
            while(readCount < i_ReadPackets.length){
                String dataString = m_bridge.receiveDataString();
                if (dataString != null){
                    g_logger.info("Read: " + dataString);
                    byte[] readData = ByteUtil.getBytesFromHexString(dataString);
                    if (readData.length == m_packetSize){
                        IoPacket readPacket = i_ReadPackets[readCount];
                        byte[] readBuf = readPacket.GetRawData();
                        System.arraycopy(readData, 0, readBuf, 0, m_packetSize);
                        readCount += 1;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    if (System.currentTimeMillis() > timeoutTime){
                        return false;
                    }
                    else{
                        try{
                            Thread.sleep(100);
                        } catch(InterruptedException e){
                            assert(false); // not expected
                        }
                    }
                }
            }
        }
        else
        {
            return false; //no channel to use
        }
        return true;
    }

    public boolean Flush()
    {
        return true; //no flushing needed
    }

    public IoPacket CreateOutputPacket()
    {
        return new IoPacket(IoPacket.PACKET_OUTPUT, GetOutputPacketSize());
    }

    public IoPacket CreateInputPacket()
    {
        return new IoPacket(IoPacket.PACKET_INPUT, GetInputPacketSize());
    }

    private static final Logger g_logger = Logger.getLogger(BridgeIoPipe.class);

    private final int m_packetSize;
    private final IBridge m_bridge;
    private int m_token;
    private int m_vendorID;
    private int m_productID;
    private int m_versionNumber;
}
