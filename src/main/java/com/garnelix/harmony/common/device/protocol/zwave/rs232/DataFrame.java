/*
 * Assembles one incoming serial frame byte by byte: start stores the SOF byte, addByte appends the
 * rest, and isComplete compares the byte count with the length byte plus two. Every stored byte
 * moves a deadline forward by the configured timeout, and isTimedOut drops a partial frame once
 * that deadline passes. start expects an empty buffer, and a finished frame is read out through
 * getDataFrameBytesAndReset.
 */
package com.garnelix.harmony.common.device.protocol.zwave.rs232;

import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class DataFrame
{
    private static final Logger g_logger = Logger.getLogger( DataFrame.class );

    /**
     * The same 100-byte buffer is reused for every frame, so bytes past the current frame are left
     * over from earlier frames.
     */
    private final byte[] m_currentData = new byte[100];
    private int m_currentIndex = 0;
    private long m_targetTimeoutMillis;
    private final long m_timeoutMillis;

    public DataFrame( long i_timeoutMillis )
    {
        m_timeoutMillis = i_timeoutMillis;
    }

    private void updateTargetTimeoutMillis()
    {
        this.m_targetTimeoutMillis = System.currentTimeMillis() + m_timeoutMillis;
    }

    /**
     * An empty buffer never times out; a partial one is discarded, and true is returned once, when
     * it is cleared.
     */
    public boolean isTimedOut()
    {
        if ( ( m_currentIndex > 0 ) && ( System.currentTimeMillis() >= m_targetTimeoutMillis ) )
        {
            g_logger.fatal( "Timed out, resetting.  Discarding " + m_currentIndex + " bytes" );
            reset();
            return (true);
        }
        return (false);
    }

    public boolean isActive()
    {
        if ( m_currentIndex > 0 )
        {
            return (true);
        }
        return (false);
    }

    private void reset()
    {
        m_currentIndex = 0;
    }

    public void start( byte i_value )
    {
        assert i_value == SerialApi.ZWAVE_SERIAL_SOF_MAGIC;
        assert m_currentIndex == 0;
        m_currentData[m_currentIndex++] = i_value;
        updateTargetTimeoutMillis();
    }

    public void addByte( byte i_value )
    {
        assert m_currentIndex > 0;
        // Bytes past the 100th are dropped, but the deadline is not refreshed for them.
        if ( m_currentIndex >= m_currentData.length )
        {
            // frame does not fit the buffer; leave it incomplete so it is discarded on timeout
            return;
        }
        m_currentData[m_currentIndex++] = i_value;
        updateTargetTimeoutMillis();
    }

    public boolean isComplete()
    {
        if ( m_currentIndex >= getDataFrameLength() )
        {
            return (true);
        }
        return (false);
    }

    /**
     * A length byte of 0x03 gives a frame of 5 bytes: SOF, the length byte and three more.
     */
    public int getDataFrameLength()
    {
        assert m_currentIndex >= 2;

        // the length byte does not count the SOF byte or itself
        return (2 + ByteUtil.getIntFromByte( m_currentData[1] ));
    }

    /**
     * Returns the shared buffer itself, not a copy trimmed to the frame. Since the index is
     * cleared first, call getDataFrameLength before this method, and copy the bytes before the
     * next start overwrites them.
     */
    public byte[] getDataFrameBytesAndReset()
    {
        reset();
        return m_currentData;
    }

}
