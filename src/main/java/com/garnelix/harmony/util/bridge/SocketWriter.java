/*
 * Sends strings from a source on its own thread, polling the source and sleeping 100 ms whenever
 * it has nothing queued. Line mode appends a newline to each string so a line reader can split
 * them; raw mode writes the string as is. The loop runs while the source's shouldContinue holds
 * and then calls onWriteFinished, including after a write failure.
 */
package com.garnelix.harmony.util.bridge;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SocketWriter extends Thread
{
    public static interface IWriteSource
    {

        public abstract boolean shouldContinue();

        public abstract DataOutputStream getOutputStream();

        public abstract String getDataStringToWrite();

        public abstract void onWriteFinished();
    }


    public SocketWriter(IWriteSource writeSource, boolean RawStream)
    {
        super("SocketWriter");
    	m_write_raw = false;
        m_write_raw = RawStream;
        m_writeSource = writeSource;
        start();
    }

    public SocketWriter(IWriteSource writeSource)
    {
        super("SocketWriter");
    	m_write_raw = false;
        m_writeSource = writeSource;
        start();
    }

    public void run()
    {
        try
        {
            DataOutputStream os = m_writeSource.getOutputStream();
            LOGGER.info("Started");
            while(m_writeSource.shouldContinue()) 
            {
                String stringData = m_writeSource.getDataStringToWrite();
                if(stringData != null)
                {
                    LOGGER.info("Sent " + stringData);
                    if(m_write_raw)
                        os.writeBytes(stringData);
                    else
                        os.writeBytes(stringData + "\n");
                } 
                else
                {
                    try
                    {
                        // The poll interval bounds how long a stop request or a newly queued
                        // string waits before the loop sees it.
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        assert false;
                    }
                }
            }
        }
        catch(IOException e)
        {
            assert false;
        }
        LOGGER.info("Finished");
        m_writeSource.onWriteFinished();
    }

    
    private static final Logger LOGGER;
    private boolean m_write_raw;
    private final IWriteSource m_writeSource;
    
    static 
    {
    	LOGGER = Logger.getLogger(com.garnelix.harmony.util.bridge.SocketWriter.class);
    }
}
