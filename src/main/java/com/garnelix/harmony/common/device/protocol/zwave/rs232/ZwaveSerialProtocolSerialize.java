/*
 * Runs a Z-Wave serial API link over an RS232 port using two threads. A read thread copies raw
 * bytes from the port into a FIFO. An io thread drains that FIFO, parses the bytes into frames,
 * answers each frame with ACK or NACK, and passes responses and requests to the receiver. Callers
 * of sendRequestDataFrame queue a write and block until the io thread records an ACK, a NACK or a
 * simulated result, or until the timeout ends. The m_pendingReads monitor guards both queues and
 * all wakeups. Only one request is outstanding at a time, and after errors a recovery Timeout at
 * the front of the write queue pauses writes.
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

public class ZwaveSerialProtocolSerialize implements IZwaveSerialProtocolSender
{
	private final Logger g_logger;

	/**
	 * Length in milliseconds of the resync period, used both after a timed-out write and after a
	 * communication error.
	 */
	private static final long RECOVER_MILLIS = 3000;

	private final IZwaveSerialProtocolReceiver m_zwaveSerialProtocolReceiver;

	private SerialPort m_serialPort = null;
	private OutputStream m_outputStream = null;
	private InputStream m_inputStream = null;
	private final DataFrame m_currentReadDataFrame;

	private Thread m_readThread = null;
	private Thread m_ioThread = null;
	/**
	 * Byte chunks handed over by the read thread. Its monitor also guards m_pendingWriteOperations
	 * and is the object the io thread waits on.
	 */
	private final ObjectFifo m_pendingReads = new ObjectFifo();
	/**
	 * Holds WriteRequestDataFrameOperation and recovery Timeout objects. Timeouts are inserted at
	 * the front so they take effect before any writes already queued.
	 */
	private final ObjectFifo m_pendingWriteOperations = new ObjectFifo();

	/**
	 * Scratch buffer for SOF, length, command and checksum. It is shared across requests and is
	 * written only on the io thread.
	 */
	private final byte[] m_currentWriteDataFrameOverhead = new byte[4];

	/**
	 * The request already written and still awaiting ACK or NACK. While it is non-null, the io
	 * thread takes no further writes from the queue.
	 */
	private WriteRequestDataFrameOperation m_pendingWriteRequest = null;
	/**
	 * Active recovery period. A frame with a valid checksum clears it; otherwise it is cleared
	 * when the period expires.
	 */
	private Timeout m_recoveryTimeout = null;

	public ZwaveSerialProtocolSerialize(IZwaveSerialProtocolReceiver i_zwaveSerialProtocolReceiver, SerialPort i_serialPort)
	{
		assert (i_serialPort != null);

		m_zwaveSerialProtocolReceiver = i_zwaveSerialProtocolReceiver;
		g_logger = Logger.getLogger(ZwaveSerialProtocolSerialize.class.getName() + ".ZwaveSerialProtocolSerialize(" + i_serialPort.getName() + ")");

		m_serialPort = i_serialPort;
		// Slower baud rates get a larger DataFrame timeout value: 9600 gets 350 and 115200 gets
		// 100. Unknown rates fall back to 100 with a warning.
		switch (m_serialPort.getBaudRate())
		{
			case 9600:
				m_currentReadDataFrame = new DataFrame(350);
				break;
			case 38400:
				m_currentReadDataFrame = new DataFrame(250);
				break;
			case 115200:
				m_currentReadDataFrame = new DataFrame(100);
				break;
			default:
				g_logger.warn("Guessing correct data frame timeout value");
				m_currentReadDataFrame = new DataFrame(100);
				break;
		}

		// Both threads start inside the constructor, so the object is already talking to the port
		// once it is constructed.
		startCommunicating();
	}

	public String getName()
	{
		return m_serialPort.getName();
	}

	public void finish()
	{
		finishCommunicating();
	}

	/**
	 * Writes a prebuilt ACK straight to the stream from a non-io thread. IOExceptions are silently
	 * ignored.
	 */
	public void reset()
	{
		assert (!isIoThread());
		g_logger.info("resetting");
		try
		{
			m_outputStream.write(SerialApi.PREBUILT_ACK);
			m_outputStream.flush();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Requires that streams and threads are all still null, so it can only run once. The read
	 * thread starts first so incoming bytes are queued before the io thread begins consuming them.
	 */
	private void startCommunicating()
	{
		assert (m_inputStream == null);
		assert (m_outputStream == null);
		assert (m_readThread == null);
		assert (m_ioThread == null);
		try
		{
			m_outputStream = m_serialPort.getOutputStream();
			m_inputStream = m_serialPort.getInputStream();
			m_readThread = new Thread(new Runnable()
			{
				public void run()
				{
					runReadThread();
				}
			}, "ZwaveRs232ReadThread_" + getName());
			m_readThread.start();
			Thread.yield();
			m_ioThread = new Thread(new Runnable()
			{
				public void run()
				{
					runIoThread();
				}
			}, "ZwaveRs232IoThread_" + getName());
			m_ioThread.start();
		}
		catch (IOException e)
		{
			assert (false);
		}
	}

	/**
	 * Clearing m_ioThread under the queue lock and notifying wakes a waiting io thread so its loop
	 * condition ends it. The read loop stops after its next read returns or on IOException. Once
	 * m_ioThread is null, isIoThread returns true on any thread, so the io-thread asserts pass
	 * during shutdown.
	 */
	protected void finishCommunicating()
	{
		assert (m_readThread != null);
		g_logger.info("finishCommunicating");

		synchronized (m_pendingReads)
		{
			m_ioThread = null;
			m_pendingReads.notify();
		}

		m_readThread = null;

		m_serialPort.close();
		try
		{
			m_inputStream.close();
		}
		catch (IOException e1)
		{
			assert (false);
		}
		try
		{
			m_outputStream.flush();
			m_outputStream.close();
		}
		catch (IOException e1)
		{
			assert (false);
		}
		m_outputStream = null;
		m_inputStream = null;
	}

	/**
	 * Each pass takes a read chunk first and only looks at writes when no read is waiting.
	 * Choosing the work happens under the lock, but processing happens outside it, so the read
	 * thread and callers are not blocked meanwhile.
	 */
	private void runIoThread()
	{
		g_logger.info("runIoThread");
		do
		{
			g_logger.debug("Waiting for Io");
			byte[] readData = null;
			Object ioOperation = null;
			synchronized (m_pendingReads)
			{
				g_logger.debug("InSync");
				readData = (byte[]) m_pendingReads.popOptionalObject();
				g_logger.debug("DoneRead");
				if (readData == null)
				{
					g_logger.debug("No read data");
					if (m_pendingWriteRequest != null)
					{
						g_logger.debug("Have pending write");
						if (m_pendingWriteRequest.isTimedOut())
						{
							g_logger.fatal("Garbage collecting timed out write.  Wait to resync.");
							// The timed-out write is dropped without setAck. Its caller is
							// released by its own waitForResult timeout, which records false.
							m_pendingWriteRequest = null;

							assert (m_recoveryTimeout == null);
							m_recoveryTimeout = new Timeout(RECOVER_MILLIS);
							m_pendingWriteOperations.insertObjectAtFront(m_recoveryTimeout);
						}
					}

					if (m_pendingWriteRequest == null)
					{
						ioOperation = m_pendingWriteOperations.popOptionalObject();
					}
					else
					{
						g_logger.debug("Currently busy");
						// While a request is still unacknowledged, only a recovery Timeout at the
						// head of the queue may run. A queued write stays in place until the ACK
						// arrives or the request times out.
						if (!m_pendingWriteOperations.isEmpty())
						{
							ioOperation = m_pendingWriteOperations.peekFirstObject();
							if (ioOperation instanceof Timeout)
							{
								ioOperation = m_pendingWriteOperations.popOptionalObject();
								assert (ioOperation instanceof Timeout);
							}
							else
							{
								ioOperation = null;
								g_logger.fatal("Avoiding successive writes");
							}
						}
					}
					if (ioOperation == null)
					{
						g_logger.info("Waiting for write or read to be added");
						try
						{
							// Woken by new read chunks, sendRequestDataFrame, startRecovery,
							// recordRequestAcknowledgement or finishCommunicating. After waking,
							// the loop re-evaluates from the top.
							m_pendingReads.wait();
						}
						catch (InterruptedException e)
						{
							assert (false);
						}
						g_logger.info("Done wait");
					}
				}
			}
			g_logger.debug("Got Io");
			if (readData != null)
			{
				processReadBytes(readData, 0, readData.length);
			}
			else if (ioOperation != null)
			{
				// If the caller's waitForResult already timed out and set m_ack to false, the
				// operation is discarded instead of being written to the port.
				if (ioOperation instanceof WriteRequestDataFrameOperation && !((WriteRequestDataFrameOperation) ioOperation).isAckPending())
				{
					g_logger.warn("Dropping abandoned WriteRequestDataFrame operation");
				}
				else if (ioOperation instanceof WriteRequestDataFrameOperation)
				{
					assert (m_pendingWriteRequest == null);
					m_pendingWriteRequest = (WriteRequestDataFrameOperation) ioOperation;
					g_logger.info("Processing WriteRequestDataFrame operation");
					m_pendingWriteRequest.run();
				}
				else if (ioOperation instanceof Timeout)
				{
					Timeout recoverTimeout = (Timeout) ioOperation;
					assert (m_recoveryTimeout == recoverTimeout);
					waitForRecovery(recoverTimeout);
				}
				else
				{
					assert (false);
				}
			}
		}
		while (m_ioThread != null);
		g_logger.info("runIoThread finish");
	}

	/**
	 * Blocks the io thread, keeping it processing incoming bytes but taking no writes. Any valid
	 * frame clears m_recoveryTimeout and ends the wait early; otherwise it loops until the period
	 * expires and then clears the period itself. Math.max keeps the wait argument at least 1 even
	 * when the period has run out.
	 */
	private void waitForRecovery(Timeout i_timeout)
	{
		assert (isIoThread());
		assert (m_recoveryTimeout == i_timeout);

		g_logger.info("Waiting for recovery");
		do
		{
			g_logger.info("About to wait");
			byte[] readData = (byte[]) m_pendingReads.waitAndPopOptionalObject(Math.max(1L, i_timeout.getRemainingMillis()));
			g_logger.info("Done wait");
			if (readData != null)
			{
				processReadBytes(readData, 0, readData.length);
			}
			if (m_recoveryTimeout == null)
			{
				g_logger.info("Recovery achieved");
				return;
			}
		}
		while (!m_recoveryTimeout.isTimedOut());
		g_logger.warn("Recovery period timed out");
		m_recoveryTimeout = null;
	}

	/**
	 * 
	 * @param i_request
	 * @param i_timeout
	 * @return true if the request was acknowledged as received by the modem within the timeout period
	 */
	public boolean sendRequestDataFrame(byte[] i_request, Timeout i_timeout)
	{
		// Must be called from a thread other than the io thread, since it blocks until that thread
		// records a result. The request is appended at the back, behind any pending writes.
		g_logger.debug("Queuing WriteRequestDataFrameOperation");
		WriteRequestDataFrameOperation pendingWriteRequest = new WriteRequestDataFrameOperation(i_request, i_timeout);
		synchronized (m_pendingReads)
		{
			m_pendingWriteOperations.pushObject(pendingWriteRequest);
			m_pendingReads.notify();
		}
		g_logger.info("Waiting for result of WriteRequestDataFrameOperation");
		boolean result = pendingWriteRequest.waitForResult();
		if (result)
		{
			g_logger.debug("Request was sent successfully");
		}
		else
		{
			g_logger.debug("Request was not sent successfully");
		}
		return result;
	}

	/**
	 * One-shot request whose m_ack is null while pending. The first result recorded wins, whether
	 * from the io thread via setAck or from the caller's own timeout in waitForResult. All access
	 * to m_ack is synchronized on the operation.
	 */
	private class WriteRequestDataFrameOperation implements Runnable
	{
		private final byte[] m_request;
		private final Timeout m_timeout;
		private Boolean m_ack = null;

		public WriteRequestDataFrameOperation(byte[] i_request, Timeout i_timeout)
		{
			m_request = i_request;
			m_timeout = i_timeout;
		}

		public synchronized boolean waitForResult()
		{
			assert (!isIoThread());
			// A result set before the caller gets here is returned without waiting. Otherwise the
			// caller waits once, for at most the remaining timeout.
			if (m_ack == null)
			{
				try
				{
					g_logger.info("Waiting");
					wait(m_timeout.getRemainingMillis());
					g_logger.info("DoneWait");
				}
				catch (InterruptedException e)
				{
					assert (false);
				}
			}
			if (m_ack != null)
			{
				return m_ack.booleanValue();
			}
			g_logger.warn("Result was never set");
			// Marking the request false makes the io thread later drop it if still queued. A late
			// setAck then only logs "Simulated result".
			m_ack = Boolean.FALSE;
			return false;
		}

		public boolean isTimedOut()
		{
			return m_timeout.isTimedOut();
		}

		public synchronized boolean isAckPending()
		{
			return (m_ack == null);
		}

		public synchronized void setAck(Boolean i_ack)
		{
			assert (isIoThread());
			assert (i_ack != null);
			// Only the first result is stored and notified; later calls change nothing.
			if (m_ack == null)
			{
				assert (m_pendingWriteRequest == this);
				if (i_ack.booleanValue())
				{
					g_logger.info("Request was acknowledged");
				}
				else
				{
					g_logger.info("Request was not acknowledged");
				}
				m_ack = i_ack;
				notify();
			}
			else
			{
				g_logger.fatal("Simulated result");
			}
		}

		// will be run by io thread
		public synchronized void run()
		{
			assert (isIoThread());

			if (m_ack == null)
			{
				try
				{
					g_logger.debug("WriteRequestDataFrame: " + AbstractZwaveModule.formatByteArray(m_request));

					// The length byte counts the payload plus the command and checksum bytes, so a
					// 5-byte request gives length 7. The checksum is seeded from the length and
					// then folded over the command and every payload byte.
					byte length = (byte) (m_request.length + 2);
					byte command = SerialApi.ZWAVE_SERIAL_REQUEST;

					byte checksum = SerialApi.getLengthChecksum(length);
					checksum = SerialApi.updateChecksum(checksum, command);
					checksum = SerialApi.updateChecksum(checksum, m_request);

					m_currentWriteDataFrameOverhead[0] = SerialApi.SOF;
					m_currentWriteDataFrameOverhead[1] = length;
					m_currentWriteDataFrameOverhead[2] = command;
					m_currentWriteDataFrameOverhead[3] = checksum;

					// Sends header, payload and checksum in that order while holding the stream
					// lock. writeAckNack also locks the stream, so its ACK/NACK bytes cannot land
					// inside a frame.
					synchronized (m_outputStream)
					{
						m_outputStream.write(m_currentWriteDataFrameOverhead, 0, 3);
						m_outputStream.write(m_request);
						m_outputStream.write(m_currentWriteDataFrameOverhead, 3, 1);
						m_outputStream.flush();
					}
				}
				catch (IOException e)
				{
					g_logger.warn("Exception writing to serial api");
					// On a write failure the caller is released with false at once.
					setAck(Boolean.FALSE);
				}
			}
			else
			{
				g_logger.fatal("Attempted to run after already cancelled");
			}
		}
	};

	// These methods will be executed by the read thread
	private void runReadThread()
	{
		g_logger.debug("runReadThread");
		// The buffer is reused for every read; each non-empty read is copied before being queued.
		byte[] data = new byte[100];
		do
		{
			try
			{
				int numBytes = m_inputStream.read(data);
				if (numBytes > 0)
				{
					g_logger.debug("Read " + numBytes + " bytes");
					// We must allocate a new array since we will insert this array to be processed by another thread
					m_pendingReads.pushObjectAndNotify(ByteUtil.getByteArraySubset(data, 0, numBytes));
                    g_logger.debug("Read " + numBytes + " bytes done and notified");
				}
			}
			catch (IOException e)
			{
				g_logger.info("IOException");
				break;
			}
			catch (ThreadDeath e)
			{
				g_logger.info("ThreadDeath");
				break;
			}
		}
		while (m_readThread != null);
		g_logger.info("runReadThreadFinished");
	}

	// These methods will be executed by the ioThread thread
	private void processReadBytes(byte[] i_data, int i_start, int i_length)
	{
		assert (isIoThread());
		g_logger.debug("Read " + AbstractZwaveModule.formatByteArray(ByteUtil.getByteArraySubset(i_data, i_start, i_length)));
		// If the frame being assembled has timed out by the time new bytes arrive, recovery starts
		// before the new bytes are parsed.
		if (m_currentReadDataFrame.isTimedOut())
		{
			startRecovery();
		}
		for (int index = i_start; index < i_start + i_length; index++)
		{
			processReadByte(i_data[index]);
		}
	}

	/**
	 * Fails any unacknowledged request. Only one recovery period exists at a time: a repeat call
	 * while one is active just logs. Because this runs on the io thread, the queued Timeout is
	 * picked up on its next pass.
	 */
	private void startRecovery()
	{
		assert (isIoThread());
		if (m_pendingWriteRequest != null)
		{
			g_logger.warn("Cancelling request due to comm error");
			recordRequestAcknowledgement(Boolean.FALSE);
		}
		if (m_recoveryTimeout == null)
		{
			g_logger.error("startRecovery");
			m_recoveryTimeout = new Timeout(RECOVER_MILLIS);
			synchronized (m_pendingReads)
			{
				m_pendingWriteOperations.insertObjectAtFront(m_recoveryTimeout);
				m_pendingReads.notify();
			}
			g_logger.error("doneRecovery");
		}
		else
		{
			g_logger.error("continueRecovery");
		}
	}

	/**
	 * Also true when m_ioThread is null, that is before the io thread is created and after
	 * finishCommunicating.
	 */
	private boolean isIoThread()
	{
		if (Thread.currentThread() == m_ioThread)
		{
			return true;
		}
		else if (m_ioThread == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Clearing m_pendingWriteRequest lets the io thread take the next queued write. The FIFO is
	 * notified so that thread re-checks its queues.
	 */
	private void recordRequestAcknowledgement(Boolean i_result)
	{
		assert (isIoThread());
		assert (i_result != null);
		if (m_pendingWriteRequest != null)
		{
			m_pendingWriteRequest.setAck(i_result);
			m_pendingWriteRequest = null;
			g_logger.info("recordRequestAcknowledgement " + i_result.booleanValue());
			m_pendingReads.notifyDueToExternalEvent();
			g_logger.info("recordRequestAcknowledgement done");
		}
		else
		{
			g_logger.fatal("Dropping WriteRequest acknowledgement " + i_result);
		}
	}

	private void processReadByte(byte i_value)
	{
		assert (isIoThread());
		// Between frames, a single byte is expected: ACK, NACK or SOF. Any other byte triggers
		// recovery. Inside a frame, bytes go to DataFrame until it reports the frame complete.
		if (!m_currentReadDataFrame.isActive())
		{
			if (i_value == SerialApi.ACK)
			{
				g_logger.debug("Got ack - notifying");
				recordRequestAcknowledgement(Boolean.TRUE);
			}
			else if (i_value == SerialApi.NACK)
			{
				g_logger.warn("Got nack - notifying");
				recordRequestAcknowledgement(Boolean.FALSE);
			}
			else if (i_value == SerialApi.SOF)
			{
				g_logger.info("Got SOF");
				m_currentReadDataFrame.start(i_value);
			}
			else
			{
				g_logger.warn("Dropping crap");
				startRecovery();
			}
		}
		else
		{
			m_currentReadDataFrame.addByte(i_value);
			if (m_currentReadDataFrame.isComplete())
			{
				int dataFrameLength = m_currentReadDataFrame.getDataFrameLength();
				byte[] dataFrameBytes = m_currentReadDataFrame.getDataFrameBytesAndReset();

				g_logger.info("Checking " + AbstractZwaveModule.formatByteArray(ByteUtil.getByteArraySubset(dataFrameBytes, 0, dataFrameLength)));
				if (SerialApi.isDataFrameChecksumCorrect(dataFrameBytes, 0, dataFrameLength))
				{
					byte[] payload = SerialApi.getDataFramePayload(dataFrameBytes, 0, dataFrameLength);
					g_logger.debug("Checksum success");
					// The frame is acknowledged before it is dispatched, and any valid frame ends
					// a recovery period.
					writeAckNack(SerialApi.PREBUILT_ACK);
					assert (isIoThread());
					m_recoveryTimeout = null;
					// A valid frame arriving while a request awaits its ACK settles that request:
					// a response counts as acknowledged, and a request frame counts as not
					// acknowledged.
					adjustPendingWriteRequestAckNack(SerialApi.isDataFrameResponse(dataFrameBytes, 0, dataFrameLength));
					if (SerialApi.isDataFrameResponse(dataFrameBytes, 0, dataFrameLength))
					{
						m_zwaveSerialProtocolReceiver.onResponseDataFrame(payload);
					}
					else if (SerialApi.isDataFrameRequest(dataFrameBytes, 0, dataFrameLength))
					{
						m_zwaveSerialProtocolReceiver.onRequestDataFrame(payload);
					}
					else
					{
						g_logger.fatal("Invalid packet type");
					}
				}
				else
				{
					g_logger.fatal("Checksum failed - " + dataFrameLength + " " + ByteUtil.getIntFromByte(SerialApi.caclulateDataFrameChecksum(dataFrameBytes, 0, dataFrameLength)));
					writeAckNack(SerialApi.PREBUILT_NACK);
					startRecovery();
				}
			}
		}
	}

	/**
	 * Randomly we've gotten no ack/nack from zwave stack even though we've received an answer whether the request was successful. Simulate an
	 * ack/nack.
	 * 
	 * @param i_isDataFrameResponse
	 */
	private void adjustPendingWriteRequestAckNack(boolean i_isDataFrameResponse)
	{
		assert (isIoThread());
		if (m_pendingWriteRequest != null)
		{
			if (i_isDataFrameResponse)
			{
				g_logger.warn("Simulating ack that should have come from Zwave module");
				recordRequestAcknowledgement(Boolean.TRUE);
			}
			else
			{
				g_logger.warn("Simulating nack that should have come from Zwave module");
				recordRequestAcknowledgement(Boolean.FALSE);
			}
		}
	}

	/**
	 * Returns false on an IOException; the callers here ignore the return value.
	 */
	private boolean writeAckNack(byte[] i_ackNack)
	{
		assert (isIoThread());
		synchronized (m_outputStream)
		{
			if (i_ackNack[0] == SerialApi.ACK)
			{
				g_logger.debug("Sending ACK");
			}
			else
			{
				assert (i_ackNack[0] == SerialApi.NACK);
				g_logger.warn("Sending NACK");
			}
			try
			{
				m_outputStream.write(i_ackNack);
				m_outputStream.flush();
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}
	}
}
