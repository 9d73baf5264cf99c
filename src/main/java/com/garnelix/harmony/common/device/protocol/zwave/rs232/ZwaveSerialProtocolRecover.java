/*
 * Drives a Z-Wave serial API link over an RS-232 port with one reader thread and one writer
 * thread. The constructor opens the port streams and starts both threads. sendRequestDataFrame
 * queues a WriteRequestDataFrameOperation on a FIFO that the write thread runs, then blocks until
 * the read thread reports an ack or nack or the wait runs out. The read thread builds incoming
 * bytes into frames, acks or nacks each complete frame by its checksum, and passes payloads to the
 * receiver as responses or requests. A bad checksum or a timed-out partial frame puts a
 * RecoverOperation at the front of the FIFO, which holds back writes for up to three seconds until
 * a valid frame arrives, and finish stops both threads and closes the port.
 */
package com.garnelix.harmony.common.device.protocol.zwave.rs232;

import com.garnelix.harmony.common.device.protocol.tcp.ObjectFifo;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.zwave.AbstractZwaveModule;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;

public class ZwaveSerialProtocolRecover implements IZwaveSerialProtocolSender {
	/**
	 * Longest time, in milliseconds, that a RecoverOperation holds the write thread before queued
	 * writes resume.
	 */
	private static final long RECOVER_MILLIS = 3000L;
	
    private final Logger g_logger;

    private final IZwaveSerialProtocolReceiver m_zwaveSerialProtocolReceiver;
    private SerialPort m_serialPort = null;
    private OutputStream m_outputStream = null;
    private InputStream m_inputStream = null;

    /**
     * Holds the partial incoming frame between reads; only the read thread touches it.
     */
    private final DataFrame m_currentReadDataFrame = new DataFrame(100L);
    private Thread m_readThread = null;
    
    private Thread m_writeThread = null;
    /**
     * Runnables executed in order by the write thread; recovery operations are inserted at the
     * front so they run before any writes already waiting.
     */
    private final ObjectFifo m_pendingWriteOperations = new ObjectFifo();
    /**
     * Reused header and checksum buffer, written only inside WriteRequestDataFrameOperation.run on
     * the write thread.
     */
    private final byte [] m_currentWriteDataFrameOverhead = new byte[4];

    /**
     * The one request whose ack the caller of sendRequestDataFrame is waiting for; the read thread
     * reads it to deliver ack or nack bytes, and the asserts expect one request at a time.
     */
    private WriteRequestDataFrameOperation m_pendingWriteRequest = null;
    
    /**
     * Non-null while a recovery is queued or running, so that repeated failures do not queue a
     * second one; cleared by the read thread on a valid frame or by the operation itself when it
     * ends.
     */
    private RecoverOperation m_recoverOperation = null;

    /**
     * Both threads start inside the constructor, so reading begins as soon as the object exists.
     */
    public ZwaveSerialProtocolRecover(IZwaveSerialProtocolReceiver i_zwaveSerialProtocolReceiver, SerialPort i_serialPort) {
        assert i_serialPort != null;

        m_zwaveSerialProtocolReceiver = i_zwaveSerialProtocolReceiver;
        g_logger = Logger.getLogger(ZwaveSerialProtocolRecover.class.getName() + ".ZwaveSerialProtocolRecover(" + i_serialPort.getName() + ")");
        
        m_serialPort = i_serialPort;
        
        startCommunicating();
    }

    public String getName() {
        return m_serialPort.getName();
    }

    public void finish() {
        finishCommunicating();
    }

    /**
     * Sends a lone ACK byte to the module; the frame being read and any pending request are left
     * unchanged.
     */
    public void reset() {
    	g_logger.info("resetting");
    	writeAckNack(SerialApi.PREBUILT_ACK);
    }

    /**
     * The asserts require a fresh instance; an IOException from getting the streams becomes a
     * RuntimeException, so the constructor fails.
     */
    private void startCommunicating() {
        assert m_inputStream == null;
        assert m_outputStream == null;
        assert m_readThread == null;
        assert m_writeThread == null;
        
        try {
            m_outputStream = m_serialPort.getOutputStream();
            m_inputStream = m_serialPort.getInputStream();

            // Separate threads for reading and writing the serial port.
            m_readThread = new Thread(new Runnable() {
                public void run() {
                    ZwaveSerialProtocolRecover.this.runReadThread();
            }}, "ZwaveRs232ReadThread_" + getName());
            
            m_readThread.start();

            // Give the read thread a chance to start before the write thread.
            Thread.yield();

            m_writeThread = new Thread(new Runnable() {
                public void run() {
                    ZwaveSerialProtocolRecover.this.runWriteThread();
            }}, "ZwaveRs232WriteThread_" + getName());

            m_writeThread.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Order matters: clearing m_writeThread under the FIFO lock and notifying lets the write
     * thread see the cleared field and leave its loop; closing the port and streams then makes the
     * blocked read return or throw, and the read thread clears m_readThread and notifies this. The
     * wait allows one second, interrupts, and allows one more second; the write thread is not
     * waited for.
     */
    protected void finishCommunicating() {
        assert m_readThread != null;
        g_logger.info("finishCommunicating");
        synchronized (m_pendingWriteOperations) {
            // Clearing m_writeThread ends the write thread loop.
            m_writeThread = null;

            m_pendingWriteOperations.notify();
        }
        
        m_serialPort.close();
	try {
            m_inputStream.close();
	} catch (IOException e1) {
            assert false;
	}
	try {
            m_outputStream.flush();
            m_outputStream.close();
	} catch (IOException e1) {
            assert false;
	}

        // Wait for the read thread to finish, interrupting it if it doesn't.
        synchronized (this) {
            // The read thread may already have exited and cleared the field, in which case no wait
            // is needed.
            if (m_readThread != null) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    assert false;
                }

                if (m_readThread != null) {
                    g_logger.info("Forcing read thread death");
                    m_readThread.interrupt();
                    try {
                        g_logger.info("Waiting for read thread death");
                        wait(1000);
                    } catch (InterruptedException e) {
                        assert false;
                    }   
                }
            }
        }

        assert m_readThread == null;
        
        m_outputStream = null;
        m_inputStream = null;
    }

    /**
     * Operations run one at a time, so a request waiting for its ack or a recovery wait delays
     * every later write; a null pop is skipped and the loop ends once m_writeThread is cleared.
     */
    private void runWriteThread() {
    	g_logger.info("runWriteThread");

    	Runnable writeOperation;
    	do {
    	    writeOperation = (Runnable)m_pendingWriteOperations.waitAndPopOptionalObject();
    	    if (writeOperation != null) {
    	    	g_logger.info("Processing operation");
    	    	writeOperation.run();
    	    }
    	} while (m_writeThread != null);
    	
    	g_logger.info("runWriteThread finish");
    }
    
    private Timeout getAckTimeout() {
    	// Wait half a second for an ack
    	return new Timeout(500L);
    }

    /**
     * The caller waits up to i_timeout while the write thread separately waits up to 500 ms per
     * request. If no result came in time, the request is marked FALSE under its lock, which also
     * makes run() skip it if it is still queued. Clearing the field afterwards makes later ack
     * bytes log as dropped. For example, with a 2000 ms timeout and no reply the caller gets false
     * after about two seconds.
     */
    public boolean sendRequestDataFrame(byte [] i_request, Timeout i_timeout) {
        g_logger.debug("sendRequestDataFrame start");
        assert m_pendingWriteRequest == null;
    	m_pendingWriteRequest = new WriteRequestDataFrameOperation(i_request);
        assert m_pendingWriteRequest != null;
    	m_pendingWriteOperations.pushObjectAndNotify(m_pendingWriteRequest);
    	g_logger.info("Waiting for result");
        boolean result = m_pendingWriteRequest.waitForResult(i_timeout);
        synchronized (m_pendingWriteRequest) {
            if (m_pendingWriteRequest.isAckPending()) {
                m_pendingWriteRequest.setAck(Boolean.FALSE);
            }
        }
        assert m_pendingWriteRequest != null;
        g_logger.info("Waited for result");
        m_pendingWriteRequest = null;
        g_logger.debug("sendRequestDataFrame stop");
        return result;
    }

    /**
     * Reads up to 100 bytes per call; a return of 0 or -1, any Exception (such as from the stream
     * closed in finishCommunicating) or ThreadDeath ends the loop, after which the thread clears
     * m_readThread and notifies under this lock to release finishCommunicating.
     */
    private void runReadThread() {
        g_logger.debug("runReadThread");
        byte [] readBytes = new byte[100];
        
        try {
        	do {
        		g_logger.debug("Attempting read");
        		int bytesRead = m_inputStream.read(readBytes);
        		g_logger.debug("Finished read");
        		if (bytesRead > 0) {
        			processReadBytes(readBytes, 0, bytesRead);
        		} else {
        			g_logger.debug("read 0");
        			break;
        		}   		
        	} while (true);
        } catch (Exception e) {
            g_logger.info("IOException");
        } catch (ThreadDeath e) {
            g_logger.info("ThreadDeath");
        }
        
        g_logger.info("runReadThread Loop Finished");

        assert m_readThread != null;
        
        // Wake up finishCommunicating() if it is waiting for this thread.
        synchronized (this) {
            m_readThread = null;
            
            notify();
        }
        g_logger.info("runReadThreadFinished");
    }

    private void processReadBytes(byte [] i_data, int i_offset, int i_length) {
        g_logger.debug("Read " + AbstractZwaveModule.formatByteArray(ByteUtil.getByteArraySubset(i_data, i_offset, i_length)));

        // Checked once per read chunk, before its bytes are handled, so a frame left incomplete
        // too long starts a recovery.
        if (m_currentReadDataFrame.isTimedOut()) {
        	startRecovery();
        }
        
        for (int index = i_offset; index < i_offset + i_length; ++index) {
        	processReadByte(i_data[index]);
        }
    }
    
    /**
     * Runs only on the read thread; while a recovery is outstanding a further failure only logs.
     */
    private void startRecovery() {
    	assert isReadThread();
    	
        if (m_recoverOperation == null) {
        	g_logger.error("startRecovery");
        	m_recoverOperation = new RecoverOperation(RECOVER_MILLIS);
        	m_pendingWriteOperations.insertObjectAtFrontAndNotify(m_recoverOperation);
        } else {
        	g_logger.error("continueRecovery");
        }
    }

    private boolean isReadThread() {
        return Thread.currentThread() == m_readThread;
    }
    
    private boolean isWriteThread() {
        return Thread.currentThread() == m_writeThread;
    }
    
    /**
     * Outside a frame, a single byte is an ACK, NACK or SOF, and any other byte is discarded;
     * inside a frame, bytes accumulate until DataFrame reports it complete.
     */
    private void processReadByte(byte i_byte) {
    	assert isReadThread();
    	if (!m_currentReadDataFrame.isActive()) {
    		Boolean ackNack = null;
    		if (i_byte == SerialApi.ACK) {
    			g_logger.debug("Got ack - notifying");
    			ackNack  = Boolean.TRUE;
    		} else if (i_byte == SerialApi.NACK) {
    			g_logger.warn("Got nack - notifying");
    			ackNack = Boolean.FALSE;
    		} else if (i_byte == SerialApi.SOF) {
    			g_logger.info("Got SOF");
    			m_currentReadDataFrame.start(i_byte);
    		} else {
    			g_logger.warn("Dropping crap");
    		}
    		if (ackNack != null) {
    			// Read once into a local because the caller thread may set the field to null at
    			// any moment.
    			WriteRequestDataFrameOperation writeRequest = m_pendingWriteRequest;
    			if (writeRequest != null) {
    				g_logger.info("About to notify");
    				writeRequest.setAck(ackNack);
    				g_logger.info("Notified");
    			} else {
    				
    				g_logger.fatal("Dropping Ack/Nack");
    			}
    		}
    		
    	} else {
    		m_currentReadDataFrame.addByte(i_byte);
    		if (m_currentReadDataFrame.isComplete()) {
    			
    			int dataFrameLength = m_currentReadDataFrame.getDataFrameLength();
    			byte [] dataFrameBytes = m_currentReadDataFrame.getDataFrameBytesAndReset();
    			
    			g_logger.info("Checking " + AbstractZwaveModule.formatByteArray(ByteUtil.getByteArraySubset(dataFrameBytes, 0, dataFrameLength)));

        		// On a good frame the order is: ack the module, end any recovery, settle the
        		// pending request, then hand the payload to the receiver. A bad frame is nacked
        		// and starts recovery.
        		if (SerialApi.isDataFrameChecksumCorrect(dataFrameBytes, 0, dataFrameLength)) {
        			byte [] dataFramePayload = SerialApi.getDataFramePayload(dataFrameBytes, 0, dataFrameLength);
        			g_logger.debug("Checksum success");
        			
        			writeAckNack(SerialApi.PREBUILT_ACK);
        			
        			RecoverOperation recoverOperation = m_recoverOperation;
        			if (recoverOperation != null) {
        				// Any valid data frame is taken as recovered communication,
        				// without checking its type or command.
        				recoverOperation.notifyCommunicationRecovered();
        				m_recoverOperation = null;
        			}
        			
        			// Done before dispatch so a caller still waiting on its request is released
        			// even when the module's own ack byte was lost.
        			adjustPendingWriteRequestAckNack(m_pendingWriteRequest, SerialApi.isDataFrameResponse(dataFrameBytes, 0, dataFrameLength));
        			
        			if (SerialApi.isDataFrameResponse(dataFrameBytes, 0, dataFrameLength)) {
        				m_zwaveSerialProtocolReceiver.onResponseDataFrame(dataFramePayload);
        			} else if (SerialApi.isDataFrameRequest(dataFrameBytes, 0, dataFrameLength)) {
        				m_zwaveSerialProtocolReceiver.onRequestDataFrame(dataFramePayload);
        			} else {
        				g_logger.fatal("Invalid packet type");
        			}
        		} else {
        			g_logger.fatal("Checksum failed - " + dataFrameLength + " " + ByteUtil.getIntFromByte(SerialApi.caclulateDataFrameChecksum(dataFrameBytes, 0, dataFrameLength)));
        			
        			writeAckNack(SerialApi.PREBUILT_NACK);
        			
        			startRecovery();
        		} 
    		}
    	}
    }

    /**
     * If a data frame arrives while a request is still waiting for its ack, a
     * response data frame is taken as an ack and any other data frame as a nack.
     */
    private void adjustPendingWriteRequestAckNack(WriteRequestDataFrameOperation i_writeRequest, boolean i_isDataFrameResponse) {
        WriteRequestDataFrameOperation writeRequest = i_writeRequest;
		if (writeRequest != null) {
    		// Locking the request makes the pending check and setAck atomic against
    		// sendRequestDataFrame marking the same request FALSE after its timeout.
    		synchronized (i_writeRequest) {
    			if (i_writeRequest.isAckPending()) {
	    			if (i_isDataFrameResponse) {
	    				g_logger.warn("Simulating ack that should have come from Zwave module");
	    				writeRequest.setAck(Boolean.TRUE);
	    			} else {
	    				g_logger.warn("Simulating nack that should have come from Zwave module");
	    				writeRequest.setAck(Boolean.FALSE);
	    			}
    			}
    		}
    	}
    }

    /**
     * Locks m_outputStream so an ack byte cannot land inside a frame the write thread is sending
     * under the same lock; returns false on IOException, which current callers ignore.
     */
    private boolean writeAckNack(byte [] i_ackNack) {
    	synchronized (m_outputStream) {
        	if (i_ackNack[0] == SerialApi.ACK) {
                g_logger.debug("Sending ACK");
        	} else {
                assert i_ackNack[0] == SerialApi.NACK;
                g_logger.warn("Sending NACK");
        	}
            try {
        		m_outputStream.write(i_ackNack);
        		m_outputStream.flush();
        		return true;
    		} catch (IOException e) {
    			return false;
    		}
        }
    }
    
    /**
     * Result states: null while pending, TRUE for ack, FALSE for nack, timeout or write failure;
     * the first value set wins.
     */
    private class WriteRequestDataFrameOperation implements Runnable {
        private final byte [] m_request;
        private Boolean m_ack = null;
        
        public WriteRequestDataFrameOperation(byte [] i_request) {
            m_request = i_request;
        }
        
        /**
         * Waits once rather than in a loop, and reports false if no result was set when the wait
         * ends.
         */
        public synchronized boolean waitForResult(Timeout i_timeout) {
        	if (m_ack == null) {
                try {
                    g_logger.info("Waiting");
                    wait(i_timeout.getRemainingMillis());
                    g_logger.info("DoneWait");
                } catch (InterruptedException e) {
                    assert false;
                }
        	}
            if (m_ack != null) {
                return m_ack.booleanValue();
            } else {
                g_logger.warn("Result was never set");
                return false;
            }
        }
        
        /**
         * Not synchronized; callers that act on the answer hold this object's lock.
         */
        public boolean isAckPending() {
        	return m_ack == null;
        }
        
        /**
         * A second call after a result is set only logs, so late acks cannot change the outcome.
         */
        public synchronized void setAck(Boolean i_ack) {
        	assert i_ack != null;
            assert isAckPending();
            if (m_ack == null) {
                if (i_ack.booleanValue()) {
                	g_logger.info("Request was acknowledged");
                } else {
                	g_logger.info("Request was not acknowledged");
                }
                m_ack = i_ack;
                notifyAll();
            } else {
            	g_logger.fatal("Simulated result");
            }
        }

        /**
         * Writes SOF, length, type, request bytes, then checksum; the length counts the request
         * plus the type and checksum bytes, so a 3-byte request gets length 5 and 7 bytes go out.
         * The checksum starts from the length and is updated with the type and request bytes. A
         * request longer than 253 bytes wraps the length byte.
         */
        public synchronized void run() {
            if (m_ack == null) {
                try {
                    g_logger.debug("WriteRequestDataFrame: " + AbstractZwaveModule.formatByteArray(m_request));
                	byte dataFrameLength = (byte) (m_request.length + 2);
                	byte checksum = SerialApi.getLengthChecksum(dataFrameLength);
                	checksum = SerialApi.updateChecksum(checksum, SerialApi.ZWAVE_SERIAL_REQUEST);
                	checksum = SerialApi.updateChecksum(checksum, m_request);
                	// Frame header: SOF, length, type; checksum is written after the request
                	m_currentWriteDataFrameOverhead[0] = SerialApi.SOF;
                	m_currentWriteDataFrameOverhead[1] = dataFrameLength;
                	m_currentWriteDataFrameOverhead[2] = SerialApi.ZWAVE_SERIAL_REQUEST;
                	m_currentWriteDataFrameOverhead[3] = checksum;
                	synchronized (m_outputStream) {
                        m_outputStream.write(m_currentWriteDataFrameOverhead, 0, 3);
                    	m_outputStream.write(m_request);
                    	m_outputStream.write(m_currentWriteDataFrameOverhead, 3, 1);
                    	m_outputStream.flush();
                	}
                    // Waiting here keeps the next queued write from going out before this request
                    // is answered or 500 ms pass; wait releases this lock so the read thread can
                    // call setAck.
                    waitForResult(getAckTimeout());
                } catch (IOException e) {
                    g_logger.warn("Exception writing to serial api");
                    setAck(Boolean.FALSE);
                    return;
                }
            } else {
            	g_logger.fatal("Attempted to run after already cancelled");
            }
        }
    }
    
    /**
     * Run by the write thread from the front of the FIFO; it holds the thread until the read
     * thread reports a valid frame or m_waitDuration passes.
     */
    private class RecoverOperation implements Runnable {
    	private final long m_waitDuration;

    	private boolean m_wasRecovered = false;
    	
    	public RecoverOperation(long i_waitDuration) {
    		m_waitDuration = i_waitDuration;
    	}
    	
    	/**
    	 * Called by the read thread; if this comes before run starts, run skips its wait entirely.
    	 */
    	public synchronized void notifyCommunicationRecovered() {
        	g_logger.info("notifyCommunicationRecovered");
        	assert !m_wasRecovered;

    		m_wasRecovered = true;
    		notify();
    	}

		public synchronized void run() {
        	if (!m_wasRecovered) {
	            try {
	            	g_logger.info("Recover start");
	                wait(m_waitDuration);
	            	g_logger.info("Recover finish");
	            } catch (InterruptedException e) {
	                assert false;
	            }
        	}
            // Clearing the shared field lets a later failure queue a new recovery.
            if (m_recoverOperation != null) {
	            m_recoverOperation = null;
	        }
		}
    }
}
