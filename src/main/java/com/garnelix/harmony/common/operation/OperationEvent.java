package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.unit.Unit;

import java.util.EventObject;

/**
 * Event sent to an {@link IOperationListener}. It names the unit and the operation
 * it is about, and carries either a message, a progress (a fraction from 0.0 to 1.0)
 * or, for a unit change, whether the unit is connected.
 */
public class OperationEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; after deserialization the unit and the operation are null.
     */
    private transient Unit m_Unit;
    private transient IOperation m_Operation;
    private String m_Message;
    /**
     * A field the chosen constructor does not set keeps its default: message null, progress 0.0,
     * connected false.
     */
    private double m_Progress;
    private boolean m_Connected;

    /**
     * @param source    the object that sends the event
     * @param unit      the unit the operation runs on
     * @param operation the operation, or null
     */
    public OperationEvent(Object source, Unit unit, IOperation operation)
    {
        super(source);
        m_Unit = unit;
        m_Operation = operation;
    }

    /**
     * @param source    the object that sends the event
     * @param unit      the unit the operation runs on
     * @param operation the operation, or null
     * @param message   the text to report
     */
    public OperationEvent(Object source, Unit unit, IOperation operation, String message)
    {
        this(source, unit, operation);
        m_Message = message;
    }

    /**
     * @param source    the object that sends the event
     * @param unit      the unit the operation runs on
     * @param operation the operation, or null
     * @param progress  the progress of the operation, from 0.0 to 1.0
     */
    public OperationEvent(Object source, Unit unit, IOperation operation, double progress)
    {
        this(source, unit, operation);
        m_Progress = progress;
    }

    /**
     * Event for a unit that has been connected or disconnected.
     * @param source    the object that sends the event
     * @param unit      the unit
     * @param connected whether the unit is connected
     */
    public OperationEvent(Object source, Unit unit, boolean connected)
    {
        // The cast selects the (Object, Unit, IOperation) constructor, leaving the operation null.
        this(source, unit, (IOperation) null);
        m_Connected = connected;
    }

    public Unit getUnit()
    {
        return m_Unit;
    }

    public IOperation getOperation()
    {
        return m_Operation;
    }

    public String getMessage()
    {
        return m_Message;
    }

    public double getProgress()
    {
        return m_Progress;
    }

    public boolean isConnected()
    {
        return m_Connected;
    }
}
