package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.device.services.web.XMLInformation;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.DomUtil;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The AbstractOperation is to make sure the usual methods required have a default implementation so the inherited
 * class can concentrate on the more specific method implementation.
 */
public abstract class AbstractOperation implements IOperation
{
	/** The max time duration of pause with 70000 milliseconds */
	private static final int MAX_PAUSE = 70000;
	
	/** The logger */
	protected Logger g_logger = Logger.getLogger(AbstractOperation.class);

	/** Current used skin */
	private Skin m_Skin;

	/** The IOperation interface of the caller */
	protected IOperationListener m_listener = null;

	/** The Unit associated with this operation */
	protected Unit m_unit = null;

	/** Current Thread */
	protected Thread m_CurrentThread;

	/** Stores a flag the user interrupted the current thread */
	private boolean m_IsInterrupted;

	/** Determine weather the operation is run in the background */
	private boolean m_IsBackgoundOperation;

	/** Client software version information */
	private String m_ClientSoftwareVersion;

	/** Client software type information */
	private String m_ClientSoftwareType;

	/** User agent string */
	private String m_UserAgent;

	/** IsRebooting flag */
	private boolean m_IsRebooting = false;

	/** Lock to wait on while rebooting */
	private Object m_RebootLock = new Object();

	/** Lock to wait on while pausing */
	private Object m_pauseLock = new Object();

	/**
	 * This is the Status of the operation, The initial and latest status is
	 * running.
	 */
	private int m_status = STATUS_RUNNING;

	/** Running status of the operaiton */
	protected static final int STATUS_RUNNING = 0;

	/** Paused status of the operation */
	protected static final int STATUS_PAUSED = 1;

	/** Cancelled status of the operation */
	protected static final int STATUS_CANCELED = 2;

	/** Is the operation really started */
	private boolean m_IsStarted = false;

	/** Stores a flag the unit disconnected here */
	private boolean m_UnexceptlyDisconnected = false;

	/** Is the device disconnects */
	private boolean m_Disconnected = false;

	/** Flag indicating that we might need to re-capture */
	protected boolean m_ShouldRecapture = true;

	/** XML with information */
	private XMLInformation m_XMLInformation = new com.garnelix.harmony.common.device.services.web.XMLInformation();

	/** Progress Information */
	private String m_ProgressInfo = "";

	/** The interface of the web host service */
	protected IWebHostService m_WebHostService;

	/** The upload/update XML service */
	protected IUploadUpdateXMLService m_UploadUpdateXMLService;

	/**
	 * The constructor
	 * 
	 * @param i_ClientSoftwareVersion
	 *            Client software version
	 * @param i_ClientSoftwareType
	 *            Client software type
	 * @param i_UserAgent
	 *            The HTTP user agent
	 * @param i_Skin
	 *            The skin
	 */
	public AbstractOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin)
	{
		m_Skin = i_Skin;
		m_ClientSoftwareVersion = i_ClientSoftwareVersion;
		m_ClientSoftwareType = i_ClientSoftwareType;
		m_UserAgent = i_UserAgent;
		// The web host service is looked up once, at construction.
		m_WebHostService = (IWebHostService) ServiceManager.getInstance().getService(IWebHostService.class);
	}

	/**
	 * Get the current skin
	 * 
	 * @return the current skin
	 */
	public Skin getCurrentSkin()
	{
		return m_Skin;
	}

	/**
	 * Get the client software version
	 * 
	 * @return the client software version
	 */
	protected String getClientSoftwareVersion()
	{
		return m_ClientSoftwareVersion;
	}

	/**
	 * Get the client software type
	 * 
	 * @return the client software type
	 */
	protected String getClientSoftwareType()
	{
		return m_ClientSoftwareType;
	}

	/**
	 * Get the user agent
	 * 
	 * @return the current user agent
	 */
	protected String getUserAgent()
	{
		return m_UserAgent;
	}

	/**
	 * Get the xml info
	 * 
	 * @return The xml info
	 */
	protected XMLInformation getXMLInformation()
	{
		return m_XMLInformation;
	}

	/**
	 * Sets the progress information for the gui.
	 * 
	 * @param i_Info
	 *            The progress information to be displayed during the operation.
	 */
	protected void setProgressInfo(String i_Info)
	{
		m_ProgressInfo = i_Info;
	}

	/**
	 * Gets the progress information for the gui.
	 * 
	 * @return The progress information to be displayed during the operation.
	 */
	protected String getProgressInfo()
	{
		return m_ProgressInfo;
	}

	/**
	 * The execute method
	 * 
	 * @param i_unitRef
	 *            Unit this operation will run on
	 * @param i_Listener
	 *            The IOperationListener for this operation
	 */
	public void execute(Unit i_unitRef, IOperationListener i_Listener)
	{
		// Remembers the thread that runs the operation. executeInternal runs on the caller's
		// thread, and execute returns only when it does.
		m_CurrentThread = Thread.currentThread();

		m_listener = i_Listener;
		m_unit = i_unitRef;

		// Set before executeInternal, so a disconnect that is not part of a reboot from here on
		// counts as unexpected in unitChanged.
		m_IsStarted = true;
		try
		{
			executeInternal();
		}
		finally
		{
			PreferenceHolder prefs = new PreferenceHolder(m_Skin.getFolderName());
			prefs.load();
			if (prefs.shouldCleanupFiles())
			{
			}
		}
	}

	/**
	 * Clean up files.
	 */
	protected abstract void deleteFile();

	/**
	 * Execute interal of the operation.
	 */
	protected abstract void executeInternal();

	/**
	 * Getter of unexceptly disconnected status.
	 * 
	 * @return the unexceptlyDisconnected status.
	 */
	protected boolean isUnexceptlyDisconnected()
	{
		return m_UnexceptlyDisconnected;
	}

	/**
	 * Setter of unexceptly disconnected status.
	 * 
	 * @param i_UnexceptlyDisconnected
	 *            unexceptly disconnected status.
	 */
	protected void setUnexceptlyDisconnected(boolean i_UnexceptlyDisconnected)
	{
		this.m_UnexceptlyDisconnected = i_UnexceptlyDisconnected;
	}

	/**
	 * Getter of operation interrupted status
	 * 
	 * @return true if the operation has been interrupted
	 */
	public boolean isInterrupted()
	{
		return m_IsInterrupted;
	}

	/**
	 * Setter of operation interrupted status
	 * 
	 * @param isInterrupted
	 *            operation interrupted status
	 */
	public void setInterrupted(boolean isInterrupted)
	{
		m_IsInterrupted = isInterrupted;
	}

	/**
	 * Should we recapture
	 * 
	 * @return The current re-capture state
	 */
	public boolean shouldRecapture()
	{
		return m_ShouldRecapture;
	}

	/**
	 * Should we recapture?
	 * 
	 * @param i_Recapture
	 *            True to recapture
	 */
	public void setRecapture(boolean i_Recapture)
	{
		m_ShouldRecapture = i_Recapture;
	}

	/**
	 * Getter of background operation status.
	 * 
	 * @return True if operation is a background task.
	 */
	public boolean isBackgoundOperation()
	{
		return m_IsBackgoundOperation;
	}

	/**
	 * Set background flag to true
	 */
	public void setAsBackground()
	{
		m_IsBackgoundOperation = true;
	}

	/**
	 * Add an error message to the error queue
	 * 
	 * @param i_Text
	 *            The error message
	 */
	public void addError(String i_Text)
	{
		// Errors go into the same information cache as plain information texts. The listener is
		// told only if one is set.
		m_XMLInformation.addInformation(i_Text);
		g_logger.error("OPERATION ERROR: " + i_Text);
		if (m_listener != null)
		{
			m_listener.operationError(new OperationEvent(this, m_unit, this, i_Text));
		}
	}

	/**
	 * Add an information message to the information queue
	 * 
	 * @param i_Text
	 *            The text to add
	 */
	public void addInformation(String i_Text)
	{
		m_XMLInformation.addInformation(i_Text);
		if (m_listener != null)
			m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, i_Text));
	}

	/**
	 * Process UserMessages e.g. popup queries, popup info
	 * 
	 * @param i_Unit
	 *            The unit
	 * @param i_Messages
	 *            The messages
	 * @return true if user messages have been dealt with correctly and no error is occured
	 */
	protected boolean processUserMessages(Unit i_Unit, Element i_Messages)
	{
		// Handles USERMESSAGE elements in order. Warning shows an OK dialog. Query asks yes/no,
		// and No returns false at once. Abort marks the result false but goes on. Other types only
		// have ABORTPROCESSING checked.
		boolean returnValue = true;

		if (i_Messages != null)
		{
			Iterator it = i_Messages.elementIterator("USERMESSAGE");
			while (it.hasNext())
			{
				Element pMessage = (Element) it.next();
				String operationType = DomUtil.getXmlValue(pMessage, "TYPE");
				if (operationType.equals("Warning"))
					showOkDialog(DomUtil.getXmlValue(pMessage, "TEXT"));
				else if (operationType.equals("Query"))
				{
					boolean result = showYesNoDialog(DomUtil.getXmlValue(pMessage, "TEXT"));
					if (!result)
						return false;
				}
				else if (operationType.equals("Abort"))
				{
					returnValue = false;
				}
				// A missing ABORTPROCESSING counts as "False". "True" in any case stops after this
				// message and returns the result so far.
				if (DomUtil.getXmlValue(pMessage, "ABORTPROCESSING", "False").equalsIgnoreCase("True"))
				{
					return returnValue;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Show an ok dialog with the message
	 * 
	 * @param i_Message
	 *            The message to show
	 */
	public void showOkDialog(String i_Message)
	{
		// The dialog is parented to the focused window. If none has focus the parent is null, and
		// Swing uses its default frame.
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		JOptionPane.showMessageDialog(window, i_Message, MessageTranslator.getText(getCurrentSkin(), "LabelAppName"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Show an ok cancel dialog with the message
	 * 
	 * @param i_Message
	 *            The message to show
	 */
	public boolean showOkCancelDialog(String i_Message)
	{
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		int Result = JOptionPane.showConfirmDialog(window, i_Message, MessageTranslator.getText(getCurrentSkin(), "LabelAppName"),
				JOptionPane.OK_CANCEL_OPTION);
		// Closing the dialog gives CLOSED_OPTION, which counts as cancel.
		if (Result == JOptionPane.OK_OPTION)
			return true;
		else
			return false;
	}

	/**
	 * Show an yes no dialog with the message
	 * 
	 * @param i_Message
	 *            The message to show
	 */
	public boolean showYesNoDialog(String i_Message)
	{
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        int Result = JOptionPane.showConfirmDialog(window, i_Message, MessageTranslator.getText(getCurrentSkin(), "LabelAppName"), JOptionPane.YES_NO_OPTION);
		// Closing the dialog gives CLOSED_OPTION, which counts as No.
		if (Result == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}

	/**
	 * @param i_CaptureTimeout
	 *            time to wait for the recapture
	 * @param i_Recapture
	 *            true, if we should recapture
	 * @return true, if the waiting was sucessfulle, and false otherwise
	 */
	protected boolean waitAndRecapture(int i_CaptureTimeout, boolean i_Recapture)
	{
		g_logger.debug("waitAndRecapture for " + String.valueOf(i_CaptureTimeout) + " ms");
		// While this flag is set, unitChanged treats a disconnect as expected and raises no
		// unexpected-disconnect event. The finally block clears it on every exit path.
		m_IsRebooting = true;
		try
		{
			if (i_Recapture && !isConnected())
			{
				g_logger.debug("ready to call handleDisconnect");
				// With limits 0 and 0 this mainly runs internalPause, which sleeps 1 s and may
				// wait out a pause, before the status is checked below.
				handleDisconnect(0, 0);
				g_logger.debug("handleDisconnect finished");
			}
			synchronized (m_RebootLock)
			{
				g_logger.debug("enter synchronized block");
				if (i_Recapture)
				{
					// A paused or cancelled operation does not wait for recapture.
					if (getStatus() != STATUS_RUNNING)
					{
						g_logger.debug("getStatus() != STATUS_RUNNING, return false");
						return false;
					}
				}
				try
				{
					g_logger.debug("ready to wait (1) for " + String.valueOf(i_CaptureTimeout / 2) + " ms");
					// A notify from unitChanged ends this wait early. A timeout of 0 or 1 gives
					// wait(0), which waits with no limit until notified.
					m_RebootLock.wait(i_CaptureTimeout / 2);
					g_logger.debug("finish waiting");
					if (i_Recapture)
					{
						if (m_Disconnected)
						{
							g_logger.debug("ready to wait (2) for " + String.valueOf(i_CaptureTimeout + 1000) + " ms");
							// Example: a timeout of 20000 waits up to 10000 ms, then up to 21000
							// ms more for the unit to come back.
							m_RebootLock.wait(i_CaptureTimeout + 1000);
							g_logger.debug("finish waiting");
							if (m_Disconnected)
							{
								g_logger.debug("still disconnected, return false");
								return false;
							}
							g_logger.debug("connected, sleep for 1000 ms, then return true");
							// Gives the reconnected unit one more second before going on.
							Thread.sleep(1000);
							return true;
						}
					}
					g_logger.debug("connected, return true");
					return true;

				}
				catch (InterruptedException e)
				{
					g_logger.error("interrupted, return false");
					// The interrupt is kept in m_IsInterrupted, because wait clears the thread's
					// own interrupt status when it throws.
					setInterrupted(true);
					return false;
				}
			}
		}
		finally
		{
			g_logger.debug("set rebooting flag to false, exit waitAndRecapture function");
			m_IsRebooting = false;
		}
	}

	/**
	 * Notify about a device connection change.
	 * 
	 * 
	 * @param i_UnitRef
	 *            the unit
	 * @param i_IsConnected
	 *            true if the unit is connected false if disconnected
	 */
	public void unitChanged(Unit i_UnitRef, boolean i_IsConnected)
	{
		g_logger.debug("unitChanged: isConnected? " + String.valueOf(i_IsConnected));

		if (i_IsConnected)
		{
			m_unit = i_UnitRef;
			g_logger.debug("ready to call updateService");
			// Services are renewed before the waiters are woken, so a woken waitAndRecapture
			// carries on with the new unit's services.
			updateService(i_UnitRef, m_listener);

			synchronized (m_RebootLock)
			{
				g_logger.debug("enter synchronized (m_RebootLock) block to notify m_RebootLock object");
				m_Disconnected = false;
				m_RebootLock.notify();
			}

			// sync with pause.
			synchronized (m_pauseLock)
			{
				g_logger.debug("enter synchronized (m_pauseLock) block to notify m_pauseLock object");
				// Also wakes a thread waiting in internalPause. If the status is still paused at
				// that point, internalPause sets it to cancelled.
				m_pauseLock.notify();
			}

		}
		else
		{
			// The update service is told about the disconnect before the unit reference is
			// dropped.
			if (m_unit != null)
			{
				// notify the upgrade in case there is an updated started.
				IUpdateService updateService = (IUpdateService) m_unit.getService(IUpdateService.class);
				updateService.notifyUpgradeOnUnitDisconnected();
			}

			m_unit = null;

			// Only a disconnect outside waitAndRecapture is reported to the listener, and only one
			// after execute started is flagged as unexpected.
			if (!m_IsRebooting)
			{

				g_logger.debug("not rebooting, set listener");
				if (m_listener != null)
					m_listener.operationOnSetInstruction(new OperationEvent(this, i_UnitRef, this, MessageTranslator.getText(
							getCurrentSkin(), "InstructionNoHarmony")));

				if (m_IsStarted)
				{
					g_logger.debug("unit disconnected - not due to reboot");
					setUnexceptlyDisconnected(true);
					m_listener.operationOnUnexpectedDisconnect(new OperationEvent(this, i_UnitRef, this));
				}
			}
			else
			{
				g_logger.debug("is rebooting");
			}
			synchronized (m_RebootLock)
			{
				g_logger.debug("enter synchronized (m_RebootLock), set m_Disconnected = true, and notify m_RebootLock object");
				// m_Disconnected is always set, but a waiter is woken only when recapture is
				// wanted.
				m_Disconnected = true;
				if (shouldRecapture())
					m_RebootLock.notify();
			}

		}
	}

	/**
	 * UpdateService of the operation. Needs to be implemented by the operation
	 * 
	 * @param i_UnitRef
	 *            the unit
	 * @param i_Listener
	 *            the listener
	 * @return true if the services has been renewed
	 */
	protected abstract boolean updateService(Unit i_UnitRef, IOperationListener i_Listener);

	/**
	 * Checks if the device is unplugged and throws an ServiceException if it is unplugged.
	 * 
	 * @throws ServiceException
	 *             If the device is unplugged.
	 */
	protected void checkIfDeviceUnplugged() throws ServiceException
	{
		if (!isConnected())
		{
			// The message key is "ErrorUnpluggedDevice" followed by the operation type name.
			throw new ServiceException(MessageTranslator.getText(getCurrentSkin(), "ErrorUnpluggedDevice" + getOperationType().getName()));
		}
	}

	/**
	 * Set the status of the operation
	 * 
	 * @param i_status
	 *            The status
	 */
	protected void setOperationStatus(int i_status)
	{
		synchronized (m_pauseLock)
		{
			m_status = i_status;
			g_logger.debug("Operation Status Changed to: "
					+ ((i_status == STATUS_PAUSED) ? "Paused" : ((i_status == STATUS_RUNNING) ? "Running" : "Cancelled")));

			// Any status other than paused wakes a thread waiting in internalPause. Setting paused
			// wakes no one.
			if (m_status != STATUS_PAUSED)
			{
				m_pauseLock.notify();
			}
		}
	}

	/**
	 * Handles a disconnect of unit. Using the retryTotal and maxRetry parameters to control the flow.
	 * 
	 * @param retryTotal
	 *            the current number of retries
	 * @param maxRetry
	 *            the maximum number of retries
	 * 
	 * @return TRUE if a another retry required FALSE otherwise.
	 */
	protected boolean handleDisconnect(int retryTotal, int maxRetry)
	{
		// Always starts with internalPause. After an unexpected disconnect it retries unless
		// cancelled, clears the flag so the next call counts as expected, and sleeps 0.5 s.
		// Otherwise it retries while retryTotal < maxRetry: 2 of 3 retries, 3 of 3 does not.
		g_logger.debug("handleDisconnect");
		boolean retry = false;

		// internal pause if necessary.
		internalPause();

		if (isUnexceptlyDisconnected())
		{
			// if user cancelled, i.e. status equals STATUS_CANCELED, retry = false. Otherwise
			// retry the current task.
			if (getStatus() == STATUS_CANCELED)
			{
				// user cancelled, don't retry.
				g_logger.debug("Unexpected disconnect: not user cancelled");
				retry = false;
			}
			else
			{
				g_logger.debug("Unexpected disconnect: user cancelled");
				retry = true;
			}
			setUnexceptlyDisconnected(false);

			// sleep 0.5s
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		else
		{

			if (retryTotal < maxRetry)
			{
				retry = true;
			}
			else
			{
				retry = false;
			}
			g_logger.debug("Expected disconnect - retry? " + retry);
		}

		return retry;
	}

	/**
	 * Pause the internal operation by using a waiting thread.
	 * 
	 */
	protected void internalPause()
	{
		// internal pause.
		try
		{
			// Sleeps 1 s on every call, even when not paused.
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			g_logger.error("InterruptedException: ", e);

		}
		synchronized (m_pauseLock)
		{
			try
			{
				// operation is paused.
				if (m_status == STATUS_PAUSED)
				{
					g_logger.debug("Operation beginning to wait");
					// wait on lock object for at most MAX_PAUSE ms
					m_pauseLock.wait(MAX_PAUSE);
					g_logger.debug("Operation finished waiting");
					// operation is neither running nor paused - reset
					// status as if cancelled
					if (m_status != STATUS_RUNNING)
					{
						// A status still paused after the wait becomes cancelled. For example, a
						// pause not resumed within 70 s cancels the operation. The nested call is
						// allowed because the lock is reentrant.
						this.setOperationStatus(STATUS_CANCELED);
					}
					g_logger.debug("Operation Status is now: "
							+ (m_status == STATUS_PAUSED ? "Paused" : (m_status == STATUS_RUNNING ? "Running" : "Cancelled")));

				}
			}
			catch (Exception e)
			{
				g_logger.error("Exception: ", e);
			}
		}
	}

	/**
	 * Resume the operation by calling setOperationStatus(STATUS_RUNNING) method.
	 */
	public void resumeOperation()
	{
		setOperationStatus(STATUS_RUNNING);
	}

	/**
	 * Pause the current operation by calling setOperationStatus(STATUS_PAUSED)
	 */
	public void pauseOperation()
	{
		setOperationStatus(STATUS_PAUSED);
	}

	/**
	 * Cancel the current operation by calling setOperationStatus(STATUS_CANCELED)
	 */
	public void cancelOperation()
	{
		setOperationStatus(STATUS_CANCELED);
	}

	/**
	 * Returns the status of the current operation.
	 * 
	 * @return the status of the current operation - running, paused or cancelled.
	 */
	protected int getStatus()
	{
		return m_status;
	}

	/**
	 * Returns the status of the unit should be true by default
	 * 
	 * @return true if the unit is connected, false otherwise
	 */
	protected boolean isConnected()
	{
		synchronized (m_RebootLock)
		{
			// Uses the same lock that unitChanged holds when it writes m_Disconnected. Reports
			// connected until the first disconnect notification.
			return !m_Disconnected;
		}
	}
}
