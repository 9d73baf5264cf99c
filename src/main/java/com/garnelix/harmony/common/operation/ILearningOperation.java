package com.garnelix.harmony.common.operation;

/**
 * A running learning (IR teaching) operation, as seen by the user interface.
 */
public interface ILearningOperation
{
    /**
     * Skips the command that is being learnt and goes on with the next one.
     */
    public void attemptToSkip();

    /**
     * Stops learning; the remaining commands are not learnt.
     */
    public void attemptToExit();
}
