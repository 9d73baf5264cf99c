/*
 * Guards a single int state with the object's monitor, so one thread can change it while others
 * block until it reaches or leaves a value. setValue and both attemptTransition overloads change
 * the value under the lock and call notify. That wakes a thread blocked in one of the three
 * waitForStateChange methods, which loop and recheck the value. The timed forms also stop once the
 * Timeout reports expiry.
 */
package com.garnelix.harmony.common.device.services.learnir;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;

import org.apache.log4j.Logger;

public class StateHolder
{

    public StateHolder(int i_value)
    {
        m_currentValue = i_value;
    }

    /**
     * Returns when the value is reached or the timeout expires, without saying which, so isValue
     * tells them apart afterwards. Math.max keeps the argument at least 1 ms, because wait(0)
     * would wait with no time limit. An interrupt is swallowed and the loop keeps waiting, with
     * the thread's interrupt status cleared.
     */
    public synchronized void waitForStateChangeToValue(int i_toValue, Timeout i_timeout)
    {
        while (!i_timeout.isTimedOut() && !isValue(i_toValue)) 
            try
            {
                wait(Math.max(1L, i_timeout.getRemainingMillis()));
            }
            catch (InterruptedException e) { }
    }

    public synchronized void waitForStateChangeFromValue(int i_fromValue, Timeout i_timeout)
    {
        g_logger.debug((new StringBuilder()).append("waitForStateChangeFromValue ").append(i_fromValue).toString());
        while (!i_timeout.isTimedOut() && isValue(i_fromValue)) 
            try
            {
                wait(Math.max(1L, i_timeout.getRemainingMillis()));
            }
            catch (InterruptedException e) { }
        g_logger.debug("waitForStateChangeFromValueFinished");
    }

    /**
     * Waits with no time limit and returns only once the value differs from i_fromValue;
     * interrupts do not end the wait.
     */
    public synchronized void waitForStateChangeFromValue(int i_fromValue)
    {
        g_logger.debug((new StringBuilder()).append("waitForStateChangeFromValue ").append(i_fromValue).toString());
        while (isValue(i_fromValue)) 
            try
            {
                wait();
            }
            catch (InterruptedException e) { }
        g_logger.debug("waitForStateChangeFromValueFinished");
    }

    /**
     * Reads without taking the monitor, unlike the synchronized methods that call isValue while
     * holding it.
     */
    public int getValue()
    {
        return m_currentValue;
    }

    public boolean isValue(int i_value)
    {
        return m_currentValue == i_value;
    }

    /**
     * Works as a compare-and-set under the monitor: the value changes only if it currently equals
     * i_fromValue, and a false result leaves it untouched.
     */
    public synchronized boolean attemptTransition(int i_fromValue, int i_toValue)
    {
        if(isValue(i_fromValue))
        {
            setValue(i_toValue);
            g_logger.debug((new StringBuilder()).append("Transitioned from ").append(i_fromValue).append(" to ").append(i_toValue).toString());
            return true;
        } else
        {
            g_logger.warn((new StringBuilder()).append("Failed to transition from ").append(i_fromValue).append(" to ").append(i_toValue).append(" (was ").append(m_currentValue).append(")").toString());
            return false;
        }
    }

    public synchronized void setValue(int i_value)
    {
        g_logger.debug((new StringBuilder()).append("SetValue ").append(m_currentValue).append(" to ").append(i_value).toString());
        m_currentValue = i_value;
        // notify wakes a single waiting thread. If several wait on this holder, the rest keep
        // sleeping until a later notify or, in the timed waits, until their wait period elapses.
        notify();
    }

    /**
     * Always changes the value, to i_toValue when the current value is i_fromValue and otherwise
     * to i_elseValue, so a waiter blocked on the old value is woken in either case.
     */
    public synchronized boolean attemptTransition(int i_fromValue, int i_toValue, int i_elseValue)
    {
        if(isValue(i_fromValue))
        {
            setValue(i_toValue);
            g_logger.debug((new StringBuilder()).append("Transitioned from ").append(i_fromValue).append(" to ").append(i_toValue).toString());
            return true;
        } else
        {
            setValue(i_elseValue);
            g_logger.warn((new StringBuilder()).append("Failed to transition from ").append(i_fromValue).append(" to ").append(i_toValue).append(" (was ").append(m_currentValue).append("), so setting to ").append(i_elseValue).toString());
            return false;
        }
    }

    private static Logger g_logger;
    private int m_currentValue;

    static 
    {
        g_logger = Logger.getLogger(StateHolder.class);
    }
}
