/*
 * Maps local progress in [0, 1] into a window of a parent's range, so nested tasks report into one
 * overall figure. A child made by pushContext passes its mapped value up to its parent's
 * setProgressAsFraction, which maps it again; only the top-level context fires events. Callers set
 * the window by calling setLimitAsFraction before reporting.
 */
package com.garnelix.harmony.common.device.progress;

import com.garnelix.harmony.common.operation.AbstractProgressContext;

//
// Description: Implementation of IProgressContext
//
// --------------------------------------------------------------------------------
public class ProgressContext extends AbstractProgressContext
{
    private double          m_minimum = 0.0 ;
    private double          m_maximum = 0.0 ;
    private IProgressContext m_Parent ;
    private double          m_PreviousProgress = 0.0 ;

    // ----------------------------------------------------------------------------
    /**
     * top level object
     */
    public ProgressContext()
    {
        m_minimum = 0.0 ;
        m_maximum = 1.0 ;
        m_Parent  = null ;
    }

    // ----------------------------------------------------------------------------
    /**
     * second or further level object
     */
    public ProgressContext(IProgressContext progressContext)
    {
        // A child starts with a zero-width window, so all its progress maps to 0 until
        // setLimitAsFraction is called.
        m_Parent = progressContext ;
    }

    // ----------------------------------------------------------------------------
    public IProgressContext pushContext()
    {
        IProgressContext progressContext = new ProgressContext(this) ;
        return progressContext ;
    }

    // ----------------------------------------------------------------------------
    public void setLimitAsFraction(double i_TopLimit)
    {
        assert i_TopLimit >= 0.0 ;
        assert i_TopLimit <= 1.0 ;
        // Windows follow each other: limits 0.3 then 0.7 give [0, 0.3] then [0.3, 0.7].
        m_minimum = m_maximum ;
        m_maximum = i_TopLimit ;
        // Reports the new window's start at once.
        setProgressAsFraction(0.0) ;
    }

    // ----------------------------------------------------------------------------
    /**
     * 0.0 <= progress <= 1.0
     * @param progress
     */
    public void setProgressAsFraction(double progress)
    {
        // In window [0.3, 0.7], progress 0.5 gives 0.3 + 0.4 * 0.5 = 0.5.
        double netProgress = m_minimum + (m_maximum - m_minimum) * progress ;

        if (netProgress > m_maximum)
        {
            netProgress = m_maximum ;
        }
        if (netProgress < m_minimum)
        {
            netProgress = m_minimum ;
        }
        if (m_Parent != null)
        {
            m_Parent.setProgressAsFraction(netProgress) ;
        }
        else
        {
            // Events fire only when the whole percent changes: moving from 0.5 to 0.504 stays at
            // 50 and fires nothing, and values below 0.01 never fire from the initial 0.
            if (Math.floor(netProgress * 100.0) != Math.floor(m_PreviousProgress * 100.0))
            {
                m_PreviousProgress = netProgress ;
                fireProgressChanged(netProgress * 100.0) ;
            }
        }
    }
}
