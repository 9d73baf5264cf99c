package com.garnelix.harmony.oemdata.data;

/**
 * Holds the information about a command on a remote you may create a favorite of.
 */
public class TutorCommand
{
	/** The name of this command to use for queries */
	private String m_CommandName;
	/**
	 * Boolean rather than boolean so that null can mean the status was never set.
	 */
	private Boolean m_DigitizeStatus;

	/**
	 * Constructor
	 * @param s Name of the command.
	 */
	public TutorCommand(String s)
	{
		m_CommandName = s;
		m_DigitizeStatus = null;
	}


	/** @return The name of this command to use for queries */
	public String getName()
	{
		return m_CommandName;
	}


	/** @return The friendly name of this command to use for display purposes */
	public String getFriendlyName()
	{
		// Display name and query name are the same value.
		return m_CommandName;
	}


	/**
	 * @return The digitize status or <code>null</code> if the status has not been set. By default, the status is null.
	 */
	public Boolean getDigitizeStatus()
	{
		return m_DigitizeStatus;
	}


	/**
	 * Sets the digitize status; representing whether or not the digitizer changed the signal instead of cleaning it.
	 * @param b The digitized status
	 */
	public void setDigitizeStatus(boolean b)
	{
		// Autoboxed; once set, the status can no longer return to null.
		m_DigitizeStatus = b;
	}


	/** Returns just the name of the object for display and debugging */
	public String toString()
	{
		return m_CommandName;
	}

}
