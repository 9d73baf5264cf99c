package com.garnelix.harmony.common.device.services.architecture;

/**
 * This class represents a data record read from the data area of the unit. <br>
 * A record holds a type, an index (the value of the record) and a text.
 */
public class UnitData {

    /**
     * This <code>int</code> represents the <code>Type</code> of the data.
     */
    private int m_Type;

    /**
     * This <code>int</code> represents the <code>Index</code> of the data.
     */
    private int m_Index;

    /**
     * This <code>String</code> represents the text of the data.
     */
    private String m_Text;

    /**
     * Creates a data record.
     * 
     * @param type
     *            The type of the data.
     * @param index
     *            The index (value) of the data.
     * @param text
     *            The text of the data.
     */
    public UnitData(int type, int index, String text) {
        // Stored as given, with no checks, so text may be null. No setters exist, so a record
        // never changes after creation.
        m_Type = type;
        m_Index = index;
        m_Text = text;
    }

    /**
     * @return Returns the type of the data.
     */
    public int getType() {
        return m_Type;
    }

    /**
     * @return Returns the index of the data.
     */
    public int getIndex() {
        return m_Index;
    }

    /**
     * @return Returns the text of the data.
     */
    public String getText() {
        return m_Text;
    }
}
