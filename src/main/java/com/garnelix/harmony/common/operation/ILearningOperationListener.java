package com.garnelix.harmony.common.operation;

import java.util.EventListener;

/**
 * Told when a learning operation starts and ends running, so that it can be
 * asked to skip a command or to stop while it runs.
 */
public interface ILearningOperationListener extends EventListener
{
    /**
     * Called on the thread running execute, before the first command is learnt.
     */
    public void learningStarted(ILearningOperation learningOperation);

    /**
     * Called after the run returns, so skip and exit requests stop here.
     */
    public void learningEnded(ILearningOperation learningOperation);
}
