package com.garnelix.harmony.common.operation;

/**
 * The kinds of operation that an operation manager runs on a unit.
 * The name of a type is also the suffix of the message keys that belong to it
 * (e.g. "MessageNoIntended" + name).
 */
public final class OperationType
{
    public static final OperationType UPDATE = new OperationType("Update");

    public static final OperationType UPGRADE = new OperationType("Upgrade");

    public static final OperationType LEARNIR = new OperationType("LearnIR");

    private final String m_Name;

    /**
     * The constructor is private, so the three constants are the only instances and types can be
     * compared with ==.
     */
    private OperationType(String i_Name)
    {
        m_Name = i_Name;
    }

    /**
     * @return the name of this operation type
     */
    public String getName()
    {
        return m_Name;
    }

    public String toString()
    {
        return m_Name;
    }
}
