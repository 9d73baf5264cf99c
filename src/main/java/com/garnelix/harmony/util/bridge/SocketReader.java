/*
 * Reads from a source's input stream on its own thread and hands each string back to the source.
 * In line mode each string is one line without its terminator. In raw mode each string is whatever
 * one read returned, up to 1024 bytes. The loop checks shouldContinue before every read. It always
 * calls onReadFinished on exit, whether the stream ended, failed or the source said stop.
 */
package com.garnelix.harmony.util.bridge;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SocketReader extends Thread
{
    public static interface IReadSource
    {

        public abstract boolean shouldContinue();

        public abstract DataInputStream getInputStream();

        public abstract void onDataStringRead(String i_data);

        public abstract void onReadFinished();
    }


    public SocketReader(IReadSource readSource, boolean RawStream)
    {
        super("SocketReader");
    	m_read_raw = false;
        m_read_raw = RawStream;
        m_readSource = readSource;
        // The thread starts inside the constructor, so the source must already return its stream.
        start();
    }

    public SocketReader(IReadSource readSource)
    {
        super("SocketReader");
    	m_read_raw = false;
        m_readSource = readSource;
        start();
    }

    public void run()
    {
        try
        {
            DataInputStream is = m_readSource.getInputStream();
            LOGGER.info("Started");
            byte buffer[] = new byte[1024];
            int bytesRead = 0;
            // A read blocks, so a stop request is noticed only after the next read returns or the
            // stream fails.
            while(m_readSource.shouldContinue()) 
            {
                String currentValue;
                if(m_read_raw)
                {
                    bytesRead = is.read(buffer);

                    if(bytesRead <= 0)
                        break;// Connection went bad
                   
                    currentValue = "";
                    for (int c = 0; c < bytesRead; c++) {
                        // Each byte maps to the char of the same value, 0 to 255, so bytes 0x48
                        // 0x69 become "Hi", and writeBytes on the sending side produces those same
                        // bytes.
                        currentValue += (char) (buffer[c] & 0xFF);
                    }
                }
                else
                {
                    currentValue = is.readLine();
                    if(currentValue == null)
                        break;
                }

                if(currentValue != null)
                {
                    LOGGER.info("Read: " + currentValue);
                    m_readSource.onDataStringRead(currentValue);
                }
            }
        }
        catch(IOException e) { }
        
        LOGGER.info("Finished");
        m_readSource.onReadFinished();
    }

    private static final Logger LOGGER;
    private boolean m_read_raw;
    private final IReadSource m_readSource;
    
    static 
    {
    	LOGGER = Logger.getLogger(com.garnelix.harmony.util.bridge.SocketReader.class);
    }
}
