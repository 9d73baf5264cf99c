package com.garnelix.harmony.common.operation;

/**
 * Record of an operation running on a unit: the runnable of the operation and the
 * thread it runs on. A record is made on the thread of the operation; two records
 * are equal when they hold the same runnable.
 */
class OperationRecord
{
    private AbstractOperationManager.OperationRunnable m_OperationRunnable;
    private Thread m_Thread;

    public OperationRecord(AbstractOperationManager.OperationRunnable operationRunnable)
    {
        m_OperationRunnable = operationRunnable;
        m_Thread = Thread.currentThread();
    }

    public AbstractOperationManager.OperationRunnable getOperationRunnable()
    {
        return m_OperationRunnable;
    }

    public Thread getThread()
    {
        return m_Thread;
    }

    /**
     * Equality is by identity of the runnable alone, so a record built on any thread finds the
     * stored record for the same runnable.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OperationRecord)) {
            return false;
        }
        return ((OperationRecord) obj).m_OperationRunnable == m_OperationRunnable;
    }

    /**
     * Kept in step with equals: the identity hash of the same runnable object.
     */
    public int hashCode()
    {
        return System.identityHashCode(m_OperationRunnable);
    }
}
