/*
 * First-in first-out queue of strings backed by a synchronized list, shared between a caller
 * thread and a socket thread.
 */
package com.garnelix.harmony.util.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataStringBuffer
{

    public DataStringBuffer()
    {
        m_buffer = Collections.synchronizedList(new ArrayList());
    }

    public void pushDataString(String i_data)
    {
        m_buffer.add(i_data);
    }

    public boolean hasData()
    {
        return !m_buffer.isEmpty();
    }

    public String popDataString()
    {
        // With assertions off, popping an empty queue throws IndexOutOfBoundsException from get.
        assert !m_buffer.isEmpty();
        String returnValue = (String)m_buffer.get(0);
        m_buffer.remove(0);
        return returnValue;
    }

    private List m_buffer;
}
