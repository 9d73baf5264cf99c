package com.garnelix.harmony.oemdata.data;

/**
 * A simple base class for tutor commands, so they don't have to be strings.
 */
public class TutorCommand
{
    private String m_CommandName;
    //null if not set, otherwise a boolean.
    private Boolean m_DigitizeStatus;

    public TutorCommand(String i_CommandName)
    {
        m_CommandName = i_CommandName;
        m_DigitizeStatus = null;
    }

    /**
     * Returns the command name.
     */
    public String getName()
    {
        return m_CommandName;
    }

    /**
     * Returns the command name.
     */
    public String getFriendlyName()
    {
        return m_CommandName;
    }

    /**
     * Returns null until a status is set, so unboxing it without a null check throws
     * NullPointerException.
     */
    public Boolean getDigitizeStatus()
    {
        return m_DigitizeStatus;
    }

    /**
     * Takes a primitive, so once a status is set it can never go back to null.
     */
    public void setDigitizeStatus(boolean i_b)
    {
        m_DigitizeStatus = i_b;
    }

    @Override
    public String toString()
    {
        return m_CommandName;
    }


}
