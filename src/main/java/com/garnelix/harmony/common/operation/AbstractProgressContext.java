package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.IProgressListener;

import javax.swing.event.EventListenerList;

/**
 * Base of the progress contexts: keeps the progress listeners, tells them the
 * progress, and gives the percentage and range forms of the fraction methods.
 */
public abstract class AbstractProgressContext implements IProgressContext
{
    private EventListenerList m_ListenerList = new EventListenerList();

    public void addProgressListener(IProgressListener i_Listener)
    {
        m_ListenerList.add(IProgressListener.class, i_Listener);
    }

    public void removeProgressListener(IProgressListener i_Listener)
    {
        m_ListenerList.remove(IProgressListener.class, i_Listener);
    }

    /**
     * Tells the listeners the progress.
     * @param i_Progress the progress in percent (0 to 100)
     */
    protected void fireProgressChanged(double i_Progress)
    {
        Object[] listeners = m_ListenerList.getListenerList();
        // EventListenerList keeps class and listener in alternating slots, so the loop steps by
        // two from the end. The last listener added is told first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == IProgressListener.class)
            {
                ((IProgressListener) listeners[i + 1]).progressChanged(i_Progress);
            }
        }
    }

    /**
     * @param i_TopLimit the top limit in percent (0 to 100)
     */
    public void setLimitAsPercentage(double i_TopLimit)
    {
        // The percentage is turned into a fraction, so 20 becomes 0.2.
        setLimitAsFraction(i_TopLimit / 100.0);
    }

    /**
     * @param i_Progress the progress in percent (0 to 100)
     */
    public void setProgressAsPercentage(double i_Progress)
    {
        setProgressAsFraction(i_Progress / 100.0);
    }

    /**
     * Sets the progress to step i_StartRange of i_StopRange steps spread evenly
     * from the fraction i_StartProg to the fraction i_StopProg.
     */
    public void setProgressAsFractionRange(double i_StartProg, double i_StopProg, int i_StartRange, int i_StopRange)
    {
        // From 0.2 to 0.6 at step 3 of 4 this gives 0.2 + 0.4 * 0.75 = 0.5. A zero i_StopRange
        // gives infinity, or NaN when i_StartRange is also zero.
        setProgressAsFraction(i_StartProg + (i_StopProg - i_StartProg) * ((double) i_StartRange / (double) i_StopRange));
    }
}
