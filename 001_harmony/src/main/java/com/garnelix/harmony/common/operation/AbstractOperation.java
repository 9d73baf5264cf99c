/*
 * Base for operations run against a connected unit: it keeps the client's version, type, user
 * agent and skin for translated text, and records the unit and listener when execute starts before
 * handing off to the subclass's executeInternal. Progress text is gathered in an XMLInformation,
 * logged and forwarded to the listener. User messages sent as XML become Swing dialogs. The flags
 * m_Disconnected and m_RebootLock are shared between unitChanged, which is called on plug and
 * unplug, and waitAndRecapture, which blocks the operation thread until the unit drops and
 * returns; an unplug outside such a wait after start is turned into a ServiceException by
 * checkIfDeviceUnplugged.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.services.web.XMLInformation;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceException;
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

public abstract class AbstractOperation implements IOperation
{
	protected Logger g_logger = null;

	private Skin m_Skin;
	private String m_ClientSoftwareVersion;
	private String m_ClientSoftwareType;
	private String m_UserAgent;

	protected IOperationListener m_listener = null;
	protected Unit m_unit = null;

	protected Thread m_CurrentThread;

	private boolean m_IsInterrupted;
	private boolean m_IsBackgoundOperation;
	/**
	 * True only while waitAndRecapture runs, so unitChanged treats the unplug as part of a reboot
	 * rather than as a fault.
	 */
	private boolean m_IsRebooting = false;

	private Object m_RebootLock = new Object();
	private boolean m_IsStarted = false;

	/**
	 * Set by unitChanged only when the unit drops after execute has started and outside a reboot
	 * wait; checkIfDeviceUnplugged reads it.
	 */
	private boolean m_UnexceptlyDisconnected = false;

	private boolean m_Disconnected = false;
	
	private XMLInformation m_XMLInformation = new XMLInformation();

	public AbstractOperation (String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin)
	{
		m_Skin = i_Skin;
		m_ClientSoftwareVersion = i_ClientSoftwareVersion;
		m_ClientSoftwareType = i_ClientSoftwareType;
		m_UserAgent = i_UserAgent;
	}

	/**
	 * This will return the skin with which this operation is constructed.
	 */
	public Skin getCurrentSkin()
	{
		return m_Skin;
	}
	
	/**
	 * This will return the client software version.
	 */
	protected String getClientSoftwareVersion()
	{
		return m_ClientSoftwareVersion;
	}

	protected String getClientSoftwareType()
	{
		return m_ClientSoftwareType;
	}
	
	protected String getUserAgent()
	{
		return m_UserAgent;
	}
	
	protected XMLInformation getXMLInformation()
	{
		return m_XMLInformation;
	}

	public void execute(final Unit i_unit, final IOperationListener i_listener)
	{
		m_CurrentThread = Thread.currentThread();
		m_listener = i_listener;
		m_unit = i_unit;

		// Marks the operation as started, so a later unplug counts as unexpected.
		m_IsStarted = true;

		try
		{
			executeInternal();
		}
		finally
		{
			PreferenceHolder prefs = new PreferenceHolder();
			prefs.load();
			if(prefs.shouldCleanupFiles())
			{
			}
		}
	}
	
	protected abstract void deleteFile();

	protected abstract void executeInternal();

	protected boolean isUnexceptlyDisconnected()
	{
		return m_UnexceptlyDisconnected;
	}

	protected void setUnexceptlyDisconnected(boolean isUnexceptlyDisconnected)
	{
		m_UnexceptlyDisconnected = isUnexceptlyDisconnected;
	}

	public boolean isInterrupted()
	{
		return m_IsInterrupted;
	}

	public void setInterrupted(boolean isInterrupted)
	{
		m_IsInterrupted = isInterrupted;
	}

	public boolean isBackgoundOperation() {
		return m_IsBackgoundOperation;
	}

	/**
	 * This method will log the given information and pass it
	 * on to the listener.
	 * @param text - the info to be displayed.
	 */
	public void addInformation(String text)
	{
		m_XMLInformation.addInformation(text);

		g_logger.info("INFORMATION: " + text);
		if(m_listener != null)
		{
			m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, text));
		}
	}

	public void setAsBackground()
	{
		m_IsBackgoundOperation = true;
	}

	protected boolean processUserMessages(Unit i_Unit, Element i_Messages)
	{
		boolean returnValue = true;

		if(i_Messages != null)
		{
			// Messages are handled in document order; a declined Query returns false at once,
			// while an Abort only lowers the result and lets later messages still show.
			Iterator it = i_Messages.elementIterator("USERMESSAGE");
			while(it.hasNext())
			{
				Element pMessage = (Element)it.next();

				String operationType = DomUtil.getXmlValue(pMessage,"TYPE");

				if(operationType.equals("Warning"))
				{
					showOkDialog(DomUtil.getXmlValue(pMessage,"TEXT"));
				}
				else if(operationType.equals("Query"))
				{
					boolean result = showYesNoDialog(DomUtil.getXmlValue(pMessage,"TEXT"));
					if(result == false)
					{
						return false;
					}
				}
				else if(operationType.equals("Abort"))
				{
					returnValue = false;
				}

				// A missing ABORTPROCESSING defaults to False, and the comparison ignores case.
				// For example, [Abort, Warning with ABORTPROCESSING=true] shows the warning and
				// then returns false.
				if(DomUtil.getXmlValue(pMessage,"ABORTPROCESSING","False").equalsIgnoreCase("True"))
				{
					return returnValue;
				}
			}
		}

		// Also the result for a null element or one with no USERMESSAGE children, which is true.
		return returnValue;
	}

	/**
	 * This function will display an ok dialog.
	 */
	public void showOkDialog(String i_Message)
	{
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().
						getFocusedWindow();

		JOptionPane.showMessageDialog(window, i_Message, MessageTranslator.getText(getCurrentSkin(), "LabelAppName"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * This function will display the dialog with Ok and Cancel buttons.
	 */
	public boolean showOkCancelDialog(String i_Message)
	{
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		int Result = JOptionPane.showConfirmDialog(window, i_Message, MessageTranslator.getText(getCurrentSkin(), "LabelAppName"), JOptionPane.OK_CANCEL_OPTION);

		// OK_OPTION and YES_OPTION share the same value in Swing, so pressing OK yields true, and
		// Cancel or closing the dialog yields false.
		if(Result == JOptionPane.YES_OPTION)
		{
			return true;
		}

		return false;
	}

	/**
	 * This function will display the Yes/No dialog.
	 */
	public boolean showYesNoDialog(String i_Message)
	{
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		int Result = JOptionPane.showConfirmDialog(window, i_Message, MessageTranslator.getText(getCurrentSkin(), "LabelAppName"),  JOptionPane.YES_NO_OPTION);

		// Yes was selected.
		if(Result == JOptionPane.YES_OPTION)
		{
			return true;
		}

		return false;
	}

	protected boolean waitAndRecapture(final int delay)
	{
		// Set before taking the lock, so an unplug reported during the wait skips the "no Harmony"
		// instruction and the unexpected-disconnect flag.
		m_IsRebooting = true;

		try
		{
			synchronized(m_RebootLock)
			{
				if(!m_Disconnected)
				{
					addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationRebooting"));

					// We're rebooting, wait.
					try
					{
						// First half of the delay waits for the unit to drop. If no disconnect has
						// been signalled by then, the reboot is treated as already done and true
						// is returned. For delay=10000 this waits 5000 ms, then up to 11000 ms for
						// the reconnect.
						m_RebootLock.wait(delay/2);

						if(!m_Disconnected)
						{
							return true;
						}

						// Now waits for unitChanged(…, true) to clear m_Disconnected; the extra
						// second of sleep on success gives the reconnected unit time before use.
						m_RebootLock.wait(delay + 1000);
						if(!m_Disconnected)
						{
							Thread.sleep(1000);
							return true;
						}
						else
						{
							m_listener.operationError(new OperationEvent(this, m_unit, this, "The remote did not reboot."));
						}
					}
					catch (InterruptedException e)
					{
						// Records the interruption so callers can test isInterrupted after a false
						// result.
						setInterrupted(true);
						return false;
					}
				}
				else
				{
					m_listener.operationError(new OperationEvent(this, m_unit, this, "The unit was unplugged during the firmware upgrade."));
				}
			}
		}
		finally
		{
			m_IsRebooting = false;
		}

		return false;
	}

	public void unitChanged(Unit unit, boolean isConnected)
	{
		if(isConnected)
		{
			m_unit = unit;
			
			// The subclass's service is rebound to the new unit before the waiting thread is
			// woken, so it resumes with a usable service.
			updateService(unit, m_listener);

			synchronized(m_RebootLock)
			{
				m_Disconnected = false;
				// Wakes a thread blocked in waitAndRecapture; notify is enough because that method
				// is the only waiter on this lock in this class.
				m_RebootLock.notify();
			}
		}
		else
		{
			// Cleared before the flag update so that listeners and subclasses no longer see the
			// unplugged unit.
			m_unit = null;

			if(m_IsRebooting == false)
			{
				if(m_listener != null)
				{
					m_listener.operationOnSetInstruction(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InstructionNoHarmony")));
				}

				if(m_IsStarted)
				{
					setUnexceptlyDisconnected(true);
				}
			}

			synchronized(m_RebootLock)
			{
				m_Disconnected = true;
				m_RebootLock.notify();
			}
		}
	}

	protected abstract boolean updateService(Unit unit, IOperationListener listener);

	protected void checkIfDeviceUnplugged() throws ServiceException
	{
		if(isUnexceptlyDisconnected()) {
				// The message key is built from the operation type's name appended to
				// ErrorUnpluggedDevice, so each operation type needs its own translated entry.
				throw new ServiceException(MessageTranslator.getText(getCurrentSkin(),
					("ErrorUnpluggedDevice" + getOperationType().getName())));
		}
	}
	
}
