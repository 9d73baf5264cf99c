/*
 * Talks request/response to a Z-Wave module over a transport supplied by subclasses through
 * writeRequest. A caller thread writes one request and waits on m_responsePackets until the
 * subclass feeds the reply in through processResponse. Module-initiated packets arrive via
 * processRequest and are queued for a dedicated callback thread. That thread matches each queued
 * packet to a registered callback by id or passes application commands to the receiver, and also
 * expires overdue callbacks. Only one request may be awaiting a response at a time, and send/learn
 * calls must not run on the callback thread.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.PacketBuffer;
import com.garnelix.harmony.common.device.protocol.tcp.PacketFifo;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Generic support for talking to a module.
 * Only one request is assumed to be written before the other side responds.
 */
public abstract class AbstractZwaveModule implements IZwaveModuleSender
{
	private final Logger g_logger;

	private final CommandParser m_commandParser = new CommandParser();

	/**
	 * Non-null only while writeRequestReadResponse is waiting; processResponse drops packets
	 * whenever it is null.
	 */
	private PacketBuffer m_responsePackets = null;

	private final CallbackManager m_callbackManager;

	private IZwaveModuleReceiver m_zwaveModuleReceiver = null;

	/**
	 * Doubles as the run flag of runCallbackThread; setting it to null ends that loop.
	 */
	private Thread m_callbackThread = null;

	/**
	 * Hand-off queue from processRequest to the callback thread.
	 */
	private final PacketFifo m_callbackPacketFifo = new PacketFifo();

	public AbstractZwaveModule(String i_instance)
	{
		g_logger = Logger.getLogger(new StringBuffer().append(AbstractZwaveModule.class.getName()).append("(").append(
				i_instance).append(")").toString());

		m_callbackManager = new CallbackManager(i_instance);

		// The thread starts in the constructor, so callbacks can be handled before any subclass
		// setup has run.
		m_callbackThread = new Thread(new Runnable()
		{
			public void run()
			{
				runCallbackThread();
			}
		}, new StringBuffer().append("ZwaveCallbackThread_").append(i_instance).toString());

		m_callbackThread.start();
	}

	public void setZwaveModuleReceiver(IZwaveModuleReceiver i_zwaveModuleReceiver)
	{
		m_zwaveModuleReceiver = i_zwaveModuleReceiver;
	}

	/**
	 * Timeout for writing a request and reading its response.
	 * @return
	 */
	private Timeout getReadResponseTimeout()
	{
		return new Timeout(300L);
	}

	/**
	 * Needs a longer timeout than other operations.
	 * @return
	 */
	private Timeout getSendDataTimeout()
	{
		return new Timeout(1000L);
	}

	public void finishTalkingToModule()
	{
		// Cleared before the notify so the woken callback thread sees null in its loop condition
		// and exits after one more pass; finishTalkingToModuleImp runs last.
		m_callbackThread = null;
		m_callbackPacketFifo.notifyDueToExternalEvent();
		m_callbackManager.finish();

		finishTalkingToModuleImp();
	}

	public IdInformation memoryGetId() throws ZwaveModuleException
	{
		g_logger.info("Request: MemoryGetId");
		byte[] request = m_commandParser.createMemoryGetIdRequest();
		byte[] response = writeRequestReadResponse(request, getReadResponseTimeout());
		if (response != null)
		{
			return m_commandParser.createIdInformationFromResponse(response);
		}

		// A null response covers both a failed write and no reply within 300 ms; both surface as a
		// timeout exception.
		throw ZwaveModuleException.newTimeoutException();
	}

	public IZwaveModuleSender.Version version() throws ZwaveModuleException
	{

		byte[] request = m_commandParser.createVersionRequest();
		byte[] response = writeRequestReadResponse(request, getReadResponseTimeout());
		if (response != null)
		{
			return m_commandParser.createVersionFromResponse(response);
		}

		throw ZwaveModuleException.newTimeoutException();
	}

	public boolean sendDataSynchronous(int i_nodeId, byte[] i_data, int i_options, Timeout i_timeout) throws ZwaveModuleException
	{

		// Callbacks are dispatched from the callback thread through handleCallbackPacket, so
		// blocking that thread here would stall the dispatch this wait depends on.
		assert (Thread.currentThread() != m_callbackThread);

		SimpleZwaveModuleCallback newCallback = new SimpleZwaveModuleCallback();
		if (sendDataAsynchronous(i_nodeId, i_data, i_options, newCallback))
		{
			synchronized (newCallback)
			{
				try
				{
					// Waits on the callback object itself; the registered callback is what ends
					// the wait early.
					newCallback.wait(i_timeout.getRemainingMillis());
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}

			// Checked after the wait, so a callback that arrived before the wait began still
			// counts.
			if (!newCallback.wasCalledBack())
			{
				g_logger.warn("Failed to receive callback");
				return false;
			}

			if (!newCallback.getSendDataCallbackSuccess())
			{
				g_logger.warn("Callback said transmission failed");
				return false;
			}

			g_logger.debug("Callback was good");
			return true;
		}

		return false;
	}

	public boolean sendDataAsynchronous(int i_nodeId, byte[] i_data, int i_options, IZwaveModuleSendDataCallback i_callback) throws ZwaveModuleException
	{
		assert (Thread.currentThread() != m_callbackThread);

		// Registered before the write because the callback id is embedded in the SendData request;
		// it expires after 1000 ms.
		int callbackId = m_callbackManager.registerCallback(i_callback, getSendDataTimeout());
		g_logger.info(new StringBuffer().append("Request: SendData to ").append(i_nodeId).append(" CB(").append(callbackId).append(") ").append(formatByteArray(i_data)).toString());
		byte[] request = m_commandParser.createSendDataRequest(i_nodeId, i_data, i_options, callbackId);

		byte[] response = writeRequestReadResponse(request, getReadResponseTimeout());
		if (response != null)
		{
			if (m_commandParser.isValidSendDataResponse(response))
			{
				g_logger.debug("Request to send was accpeted");
				return true;
			}

			g_logger.warn("Request to send was denied");
		}
		else
		{
			g_logger.warn("Request could not be sent, or timed out receving response");
		}

		// make sure we don't time out on a request we know failed.
		m_callbackManager.invalidateCallback(callbackId);

		return false;
	}

	/**
	 * Send a set learn mode request and wait for its callback.
	 * @param i_timeout
	 * @return if the learn was successful
	 * @throws ZwaveModuleException
	 */
	public boolean setLearnMode(Timeout i_timeout) throws ZwaveModuleException
	{
		SimpleZwaveModuleCallback newCallback = new SimpleZwaveModuleCallback();
		// The callback uses the caller's timeout, not the 1000 ms SendData one.
		int callbackId = m_callbackManager.registerCallback((IZwaveModuleCallback) newCallback, i_timeout);

		byte[] startRequest = m_commandParser.createSetLearnModeRequest(true, callbackId);

		g_logger.info("Starting learn");

		// Uses writeRequest rather than writeRequestReadResponse, so no immediate response is
		// awaited; only the later callback matters.
		if (writeRequest(startRequest, getReadResponseTimeout()))
		{
			synchronized (newCallback)
			{
				try
				{
					newCallback.wait(i_timeout.getRemainingMillis());
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}

			boolean wasLearnSuccessful = false;
			if (newCallback.wasCalledBack())
			{
				wasLearnSuccessful = m_commandParser.isSuccessfulSetLearnModeCallbackResponse(newCallback.getCallbackData());
			}

			// always issue a stop command.
			byte[] stopRequest = m_commandParser.createSetLearnModeRequest(false, callbackId);

			g_logger.info("Stopping learn");
			// The stop request reuses the same callback id; if it cannot be written the call
			// returns false even when learning succeeded.
			if (writeRequest(stopRequest, getReadResponseTimeout()))
			{
				return wasLearnSuccessful;
			}
		}

		return false;
	}

	private byte[] writeRequestReadResponse(byte[] i_request, Timeout i_timeout)
	{
		g_logger.debug(new StringBuffer().append("writeRequestReadResponse ").append(formatByteArray(i_request)).toString());

		// Enforces the one-request-at-a-time rule.
		assert (m_responsePackets == null);

		// Capacity one: the first response fills it and ends the wait.
		m_responsePackets = new PacketBuffer(1);
		if (writeRequest(i_request, i_timeout))
		{
			g_logger.info("Waiting for response");
			while (m_responsePackets.needsAnotherPacket())
			{
				synchronized (m_responsePackets)
				{
					try
					{
						// Java treats wait(0) as wait forever, so a timeout with 0 ms left becomes
						// wait(1) and the isTimedOut check below then breaks out.
						m_responsePackets.wait(Math.max(1L, i_timeout.getRemainingMillis()));
					}
					catch (InterruptedException e)
					{
						// ignore
					}
				}

				if (i_timeout.isTimedOut())
				{
					break;
				}
			}

			if (!m_responsePackets.needsAnotherPacket())
			{
				g_logger.info("Read response");
				byte[] returnValue = m_responsePackets.get(0);
				m_responsePackets = null;
				return returnValue;
			}

			g_logger.warn("No response received");
		}
		else
		{
			g_logger.warn("Could not send request successfully");
		}

		// Cleared on every exit path so the next call's assertion holds and late replies are
		// dropped by processResponse.
		m_responsePackets = null;
		return null;
	}

	protected void processResponse(byte[] i_packet)
	{
		g_logger.info(new StringBuffer().append("Got response ").append(formatByteArray(i_packet)).append(" ").append(i_packet).toString());
		// Copied into a local because the waiting thread can set the field to null at any time.
		PacketBuffer readPackets = m_responsePackets;
		// Responses arriving with no request pending, or after the single slot is filled, are
		// dropped.
		if (readPackets != null && readPackets.needsAnotherPacket())
		{
			readPackets.addPacketAndNotify(i_packet);
			return;
		}

		g_logger.warn("Dropping read response");
	}

	protected void processRequest(byte[] i_packet)
	{
		g_logger.info(new StringBuffer().append("Got request ").append(formatByteArray(i_packet)).append(" ").append(i_packet).toString());
		g_logger.info(new StringBuffer().append("Queueing callback packet ").append(formatByteArray(i_packet)).append(" ").append(m_callbackPacketFifo.getSize()).append(" already present").toString());
		// Incoming requests are only queued here; all handling happens on the callback thread.
		m_callbackPacketFifo.pushPacketAndNotify(i_packet);
	}

	public static String formatByteArray(byte[] i_data)
	{
		// Builds the byte count, a colon, then ByteUtil's hex text, e.g. a 3-byte array gives "3:"
		// followed by its hex.
		String returnValue = new StringBuffer().append(i_data.length).append(":").toString();
		return new StringBuffer().append(returnValue).append(ByteUtil.getHexStringFromBytes(i_data)).toString();
	}

	public void runCallbackThread()
	{
		g_logger.info("runCallbackThread");

		do
		{
			// Sleeps no longer than the time until the next callback expires, and at least 1 ms,
			// so expiry checks happen on time even with no traffic.
			byte[] callbackPacket = m_callbackPacketFifo.waitAndPopOptionalPacket(Math.max(1L, m_callbackManager.getTimeUntilNextCallbackExpires()));
			if (callbackPacket != null)
			{
				g_logger.info(new StringBuffer().append("handling callback - ").append(m_callbackPacketFifo.getSize()).append(" remaining").toString());
				handleCallbackPacket(callbackPacket);
			}

			// Each expired SendData callback is answered with a simulated failure; any other
			// expired callback is just invalidated.
			Set expiredCallbacks = m_callbackManager.getExpiredCallbacks();
			if (!expiredCallbacks.isEmpty())
			{
				Iterator it = expiredCallbacks.iterator();
				while (it.hasNext())
				{
					CallbackManager.Callback callback = (CallbackManager.Callback) it.next();
					if (callback.isSendDataCallback())
					{
						g_logger.fatal("SendData callback expired");
						m_callbackManager.simulateFailedCallback(callback.getCallbackId());
					}
					else
					{
						m_callbackManager.invalidateCallback(callback.getCallbackId());
					}
				}
			}
		}
		while (m_callbackThread != null);
		g_logger.info("runCallbackThread finished");
	}

	private void handleCallbackPacket(byte[] i_packet)
	{
		g_logger.info(new StringBuffer().append("handleCallbackPacket").append(formatByteArray(i_packet)).append(" ").append(i_packet).toString());

		// The command id byte decides the path: anything but an application command is treated as
		// a callback keyed by the first payload byte.
		int commandId = ByteUtil.getIntFromByte(i_packet[CommandParser.ZWAVE_REQUEST_OFFSET_COMMANDID]);

		if (commandId != CommandParser.ZWAVE_SERIAL_COMMAND_APPLICATION_COMMAND)
		{
			int callbackId = ByteUtil.getIntFromByte(i_packet[CommandParser.ZWAVE_REQUEST_OFFSET_PAYLOAD]);
			assert (callbackId != 0);

			try
			{
				// A callback that is unknown or throws falls through and ends in the final drop
				// warning.
				if (m_callbackManager.handleCallback(commandId, callbackId, i_packet) == true)
				{
					return;
				}
			}
			catch (ZwaveModuleException e)
			{
			}

		}

		if (i_packet[CommandParser.ZWAVE_REQUEST_OFFSET_COMMANDID] == CommandParser.ZWAVE_SERIAL_COMMAND_APPLICATION_COMMAND)
		{
			ApplicationCommand applicationCommand = m_commandParser.createApplicationCommandFromRequest(i_packet);

			assert (applicationCommand != null);

			// Read once into a local so a concurrent setZwaveModuleReceiver cannot switch it
			// between the check and the call.
			IZwaveModuleReceiver receiver = m_zwaveModuleReceiver;
			if (receiver != null)
			{
				receiver.onApplicationCommandPacket(applicationCommand);
				return;
			}

			g_logger.warn("Dropping application command");
		}

		g_logger.warn("Dropping read request");
	}

	/**
	 * Writes one packet to the module and returns whether it was sent within the timeout.
	 */
	protected abstract boolean writeRequest(byte[] i_packet, Timeout i_timeout);

	/**
	 * Transport-specific shutdown, called after the callback thread and callback manager have been
	 * told to finish.
	 */
	protected abstract void finishTalkingToModuleImp();
}
