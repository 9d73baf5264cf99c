package com.garnelix.harmony.common.device.protocol.zwave.rs232;

import com.garnelix.harmony.common.device.protocol.tcp.PacketBuffer;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.zwave.AbstractZwaveModule;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;

/**
 * Class to manage sending/receiving packets to device
 */
public class ZwaveSerialProtocol implements IZwaveSerialProtocolSender {

    private final Logger g_logger;

    private final IZwaveSerialProtocolReceiver m_zwaveSerialProtocolReceiver;

    private SerialPort m_serialPort = null;

    private OutputStream m_outputStream = null;

    private InputStream m_inputStream = null;

    /**
     * Holds one incoming frame. A length byte is accepted only if the whole frame (length + 2)
     * fits in these 100 bytes.
     */
    private final byte[] m_currentReadDataFrame = new byte[100];

    /**
     * 0 means between frames. 1 means SOF has been stored and the length byte comes next.
     */
    private int m_currentReadDataFrameOffset = 0;

    /** Currently only support one outstanding ack/nack */
    private PacketBuffer m_pendingAck = null;

    private Thread  m_readThread = null;
    /**
     * Set by the read thread and cleared by finishCommunicating. The loop checks it only between
     * reads.
     */
    private boolean m_ThreadRunning = false;

    /**
     * The header is reused on every send. sendRequestDataFrame asserts that no ack is pending,
     * which keeps this to one send at a time.
     */
    private final byte[]  m_currentWriteDataFrameOverhead = new byte[4];

    public ZwaveSerialProtocol(IZwaveSerialProtocolReceiver i_zwaveSerialProtocolReceiver, SerialPort i_serialPort) {
        super();
        assert i_serialPort != null;

        m_zwaveSerialProtocolReceiver = i_zwaveSerialProtocolReceiver;

        g_logger = Logger.getLogger(ZwaveSerialProtocol.class.getName() + ".ZwaveSerialProtocol(" +
                                    i_serialPort.getName() + ")");

        m_serialPort = i_serialPort;
        // The read thread is running before the constructor returns.
        startCommunicating();
    }

    /**
     * @return the name of the serial port;
     */
    public String getName()
    {
        return(m_serialPort.getName());
    }

    public void finish()
    {
        finishCommunicating();
    }

    public void reset()
    {
        g_logger.info("resetting");
        // Reset sends a single ACK byte to the module.
        writeAckNack(SerialApi.PREBUILT_ACK);
    }

    private void startCommunicating() {
        assert m_inputStream == null;
        assert m_outputStream == null;
        assert m_readThread == null;

        try {
            m_outputStream = m_serialPort.getOutputStream();
            m_inputStream = m_serialPort.getInputStream();

            /** Start a thread to read packets in */
            m_readThread = new Thread(
                new Runnable()
                {
                    public void run()
                        {
                            runReadThread();
                        }
                }, "ZwaveRs232ReadThread_" + getName());

            m_readThread.start();

            // Give the reader thread a chance to start
            Thread.yield();
        }
        catch (IOException e) {
            assert false; // Not expect IOException here
        }

    }// end of startCommunicating

    protected void finishCommunicating() {
        assert m_readThread != null;
        g_logger.info("finishCommunicating");

        // The read loop stops only once its current read returns.
        m_ThreadRunning = false;

        // FIXME in unit test finished but should join

        // Start by closing the serial port which should cause any read blocking
        // to exit
        m_serialPort.close();

        // Close streams
        try {
            m_inputStream.close();
        }
        catch (IOException e1) {
            assert false;
        }

        try {
            m_outputStream.flush();
            m_outputStream.close();
        }
        catch (IOException e1) {
            assert false;
        }

        // Now wait for read thread to exit
        synchronized (this) {
            // The check and the wait share the lock that runReadThread uses to clear m_readThread
            // and notify. The exit notice therefore cannot slip in between them. The wait is
            // capped at one second.
            if (m_readThread != null) {
                g_logger.info("Forcing read thread death");
                try {
                    g_logger.info("Waiting for read thread death");
                    wait(1000); // Allow 1 second max for thread exit
                }
                catch (InterruptedException e) {
                    assert false;
                }
            }
        }

        // This holds only if the read thread exited within that second.
        assert m_readThread == null;
        m_outputStream = null;
        m_inputStream = null;

    } // end of finishCommunicating

    private Timeout getAckTimeout()
    {
        return  new Timeout(500);
    }

    /**
     * This will send data frame to zwave module wait for ack and then return
     * Since the network is single threaded no thread object is required
     * Basically it is handled on calling thread but the response data frame could come on any thread
     */
    public boolean sendRequestDataFrame(byte[] i_request, Timeout i_timeout) {

        assert m_pendingAck == null;
        boolean gotAck     = false;

        try {
            g_logger.debug("writeDataFrameReadAckNack: " + AbstractZwaveModule.formatByteArray(i_request));

            // The length byte counts everything after itself. For example, a 3-byte request gives
            // length 5 and 7 bytes on the wire. The value must fit in one byte.
            byte length = (byte)(i_request.length + 2); // +2 for length byte and checksum byte
            // The checksum is built in wire order (length, type, request) so it matches
            // caclulateDataFrameChecksum on the receiving side.
            byte checksum = SerialApi.getLengthChecksum(length);
            checksum = SerialApi.updateChecksum(checksum, SerialApi.ZWAVE_SERIAL_REQUEST);
            checksum = SerialApi.updateChecksum(checksum,  i_request);

            // 0 = sof
            // 1 = length;
            // 2 = type
            // 3 = checksum
            m_currentWriteDataFrameOverhead[ 0] = SerialApi.SOF;
            m_currentWriteDataFrameOverhead[ 1] = length;
            m_currentWriteDataFrameOverhead[ 2] = SerialApi.ZWAVE_SERIAL_REQUEST;
            m_currentWriteDataFrameOverhead[ 3] = checksum;

            // pre notify before sending packet
            synchronized (m_outputStream) {
                // No more writes until response recieved
                // This is synch on m_outputStream because m_pendingAck can also be null
                assert m_pendingAck == null;
                // The buffer holds exactly one packet, the ack/nack byte. It is created before
                // writing so that an ACK arriving right after the write finds it.
                m_pendingAck = new PacketBuffer(1);

                // Break the data into 3 parts to avoid extra copying
                m_outputStream.write(m_currentWriteDataFrameOverhead, 0, 3); // SOF, Len, Request
                m_outputStream.write(i_request);
                m_outputStream.write(m_currentWriteDataFrameOverhead, 3, 1); // checksum
            }
            g_logger.debug("writeDataFrameReadAckNackWritten");

            // Ends when the ack/nack has been stored or the timeout expires.
            while (m_pendingAck.needsAnotherPacket()) {
                // Loop as java says it can return early so loop for timeout just in
                // case
                synchronized (m_pendingAck) {
                    try {
                        // Wait for response to be processed
                        m_pendingAck.wait(Math.max(1L, i_timeout.getRemainingMillis()));
                    }
                    catch (InterruptedException e) {
                        // Ignore and loop
                    }
                }
                // Checked after every wake-up, so early wake-ups and interrupts simply loop again.
                if (i_timeout.isTimedOut()) {
                    // If on last loop then exit with timeout
                    break;
                }
            }

            // FIXME race on using m_pendingAck??
            if (!m_pendingAck.needsAnotherPacket()) {
                byte[] resultData = m_pendingAck.get(0);
                // No packet buffering because always either wait or don't send next packet
                // until current received so no race on changing m_pendingAck
                m_pendingAck = null;

                assert resultData.length == 1;
                final byte result = resultData[0];

                // Only ACK means success. NACK and any other byte return false.
                if (result == SerialApi.ACK) {
                    g_logger.info("writeDataFrameReadAckNack Received ACK");
                    gotAck = true;
                }
                else if (result == SerialApi.NACK) {
                    g_logger.warn("writeDataFrameReadAckNack Received NACK");
                }
                else {
                    g_logger.warn("writeDataFrameReadAckNack Received unknown" + result);
                }
            }
            else {
                g_logger.warn("writeDataFrameReadAckNack timed out " + AbstractZwaveModule.formatByteArray(i_request));
            }
        }
        catch (IOException e) {
            g_logger.warn("Exception writing to serial api");
        }

        // Cleared on every path, including timeout and IOException, so the next send's assert
        // holds. Ack/nack bytes arriving later are dropped.
        m_pendingAck = null;

        return(gotAck);

    }// end of sendRequestDataFrame

    /**
     * All reading runs as one thread
     */
    private void runReadThread() {

        g_logger.debug("runReadThread");

        final byte[] data = new byte[100];

        m_ThreadRunning = true;
        while (m_ThreadRunning) {
            try {
                g_logger.debug("Attempting read");
                final int numBytes = m_inputStream.read(data);
                g_logger.debug("Finished read");
                if (numBytes > 0) {
                    processReadBytes(data, 0, numBytes);
                }
                else {
                    // FIXME how does it exit normally
                    g_logger.debug("read 0");
                }
            }
            catch (Exception e1) {
                g_logger.info("IOException");
                break;
            }
            catch (ThreadDeath e1) {
                // This should not happen as thread should exit normally
                g_logger.info("ThreadDeath");
                break;
            }
        }

        g_logger.info("runReadThread Loop Finished");

        assert m_readThread != null;
        synchronized (this) {
            // Cleared under the same lock finishCommunicating waits on, then notify wakes it.
            m_readThread = null;

            // Inform thread could be waiting to shutdown
            this.notify();
        }
        g_logger.info("runReadThreadFinished");
    }

    /**
     * Feeds each received byte into the frame parser
     */
    private void processReadBytes(byte[] i_data, int i_start, int i_length) {

        g_logger.debug("Read " +
                       AbstractZwaveModule.formatByteArray(ByteUtil.getByteArraySubset(i_data, i_start, i_length)));

        for (int index = i_start; index < i_start + i_length; index++) {
            processReadByte(i_data[index]);
        }
    }

    /**
     * Byte-by-byte frame parser. ACK and NACK bytes are recognized only between frames; inside a
     * frame the same values are ordinary data.
     */
    private void processReadByte(byte i_value) {

        if (m_currentReadDataFrameOffset == 0) {

            byte[] packet = null;

            if (i_value == SerialApi.ACK) {
                // Got one byte ack/nack forward and continue
                g_logger.debug("Got ack - notifying");
                packet = SerialApi.PREBUILT_ACK;
            }
            else if (i_value == SerialApi.NACK) {
                g_logger.warn("Got nack - notifying");
                packet = SerialApi.PREBUILT_NACK;
            }
            else if (i_value == SerialApi.SOF) {
                // Start of packet read
                g_logger.info("Got SOF");
                assert m_currentReadDataFrameOffset == 0;
                m_currentReadDataFrame[m_currentReadDataFrameOffset++] = i_value;
            }
            else {
                g_logger.warn("Dropping crap");
            }

            if (packet != null) {
                // Threading note, pending ack can only change on this thread or when synchronized on m_outputStream so
                // no double include
                PacketBuffer pendingAck = m_pendingAck;
                if (pendingAck != null) {
                    g_logger.info("About to notify");
                    pendingAck.addPacketAndNotify(packet);
                    g_logger.info("Notified");
                }
                else {
                    // An ack/nack with no send waiting is only logged.
                    g_logger.fatal("Dropping Ack/Nack");
                }
            }
        }
        else {
            assert m_currentReadDataFrameOffset > 0;

            if (m_currentReadDataFrameOffset == 1) {
                // just read length - it must cover type and checksum and fit in the frame buffer
                final int frameLength = i_value;
                if (frameLength < 2 || frameLength + 2 > m_currentReadDataFrame.length) {
                    g_logger.warn("Dropping frame with invalid length " + frameLength);
                    // Resynchronizes on the next byte. The SOF already read is discarded.
                    m_currentReadDataFrameOffset = 0;
                }
                else {
                    m_currentReadDataFrame[m_currentReadDataFrameOffset++] = i_value;
                }

            }
            else {
                // length was range checked when it was read
                final int totalPacketLength = m_currentReadDataFrame[1] + 2;

                m_currentReadDataFrame[m_currentReadDataFrameOffset++] = i_value;

                if (m_currentReadDataFrameOffset >= totalPacketLength) {
                    // all packet read so process
                    g_logger.info("Checking " +
                                  AbstractZwaveModule.formatByteArray(ByteUtil.getByteArraySubset(m_currentReadDataFrame,
                                                                                                  0,
                                                                                                  totalPacketLength)));
                    assert m_currentReadDataFrameOffset == totalPacketLength;

                    if (SerialApi.isDataFrameChecksumCorrect(m_currentReadDataFrame, 0, totalPacketLength)) {
                        final byte[] payload = SerialApi.getDataFramePayload(m_currentReadDataFrame, 0, totalPacketLength);

                        g_logger.debug("Checksum success - " +
                                       totalPacketLength +
                                       " " +
                                       ByteUtil.getIntFromByte(
                                           SerialApi.caclulateDataFrameChecksum(m_currentReadDataFrame,
                                                                                0,
                                                                                totalPacketLength)));

                        // Need to peg ack/nack onto sent one check and good loop!
                        // pending ack can only change on this thread
                        PacketBuffer pendingAck = m_pendingAck;
                        // Handles a data frame that arrives while a send still waits for its ack.
                        // A response is taken as ACK, anything else as NACK.
                        if (pendingAck != null && pendingAck.needsAnotherPacket()) {

                            if (SerialApi.isDataFrameResponse(m_currentReadDataFrame, 0, totalPacketLength)) {
                                g_logger.warn("Simulating ack that should have come from Zwave module");
                                pendingAck.addPacketAndNotify(SerialApi.PREBUILT_ACK);

                            }
                            else {
                                g_logger.warn("Simulating nack that should have come from Zwave module");
                                pendingAck.addPacketAndNotify(SerialApi.PREBUILT_NACK);
                            }
                        }

                        // Always send ack to zwave module
                        writeAckNack(SerialApi.PREBUILT_ACK); // Ignore error as I can't do anything action on it for the moment


                        // The ACK above goes out before the payload is handed to the receiver, so
                        // handler work never delays it.
                        if (SerialApi.isDataFrameResponse(m_currentReadDataFrame, 0, totalPacketLength)) {
                            m_zwaveSerialProtocolReceiver.onResponseDataFrame(payload);
                        }
                        else if (SerialApi.isDataFrameRequest(m_currentReadDataFrame, 0, totalPacketLength)) {
                            m_zwaveSerialProtocolReceiver.onRequestDataFrame(payload);
                        }
                        else {
                            g_logger.fatal("Invalid packet type");
                        }
                    }
                    else {
                        g_logger.fatal("Checksum failed - " +
                                       totalPacketLength +
                                       " " +
                                       ByteUtil.getIntFromByte(
                                           SerialApi.caclulateDataFrameChecksum(m_currentReadDataFrame,
                                                                                0,
                                                                                totalPacketLength)));
                        // Bad checksum so nack packet
                        writeAckNack(SerialApi.PREBUILT_NACK);
                    }

                    // Next packet please;
                    m_currentReadDataFrameOffset = 0;
                }
            }
        }
    }

    /**
     * Locked on the output stream so a single ack/nack byte never splits a frame being written.
     * Only the prebuilt ACK and NACK arrays are expected. Returns false if the write fails.
     */
    private boolean writeAckNack(byte[] i_ackNack)
    {
        synchronized (m_outputStream) {
            if (i_ackNack[0] == SerialApi.ACK)
            {
                g_logger.debug("Sending ACK");
            }
            else
            {
                assert i_ackNack[0] == SerialApi.NACK;
                g_logger.warn("Sending NACK");
            }
            try {
                m_outputStream.write(i_ackNack);
                m_outputStream.flush();
                return(true);
            }
            catch (IOException e) {
                // Ignore if can't write ack/nack - nothing we can do
            }
            return(false);
        }
    }

}
