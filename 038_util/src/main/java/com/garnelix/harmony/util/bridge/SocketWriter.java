package com.garnelix.harmony.util.bridge;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SocketWriter extends Thread {

    private final static Logger g_logger = Logger.getLogger(SocketWriter.class);

    /**
     * Stays false for the one-argument constructor, so each string is followed by "\n".
     */
    private boolean m_write_raw = false;
    
    public interface IWriteSource {
        public boolean shouldContinue();
        public DataOutputStream getOutputStream();
        public String getDataStringToWrite();
        public void onWriteFinished();
            
    }

    private final IWriteSource m_writeSource;
    
    // This is used to signal raw character writes (no \n)
    // so a sent string just has its characters written right to the stream as bytes
    public SocketWriter(IWriteSource i_writeSource, boolean RawStream ) {
        super("SocketWriter");
        m_write_raw = RawStream;
        m_writeSource = i_writeSource;
        start();
    }
    
    // used when interpreting writes as NON-raw (default)
    // that is, messages will have an additional \n added onto them
    // when sent
    public SocketWriter(IWriteSource i_writeSource) {
        super("SocketWriter");
        m_writeSource = i_writeSource;
        start();
    }
    
    public void run() {

        try {
            // Fetched once; the source must have set its stream before this thread starts.
            DataOutputStream os = m_writeSource.getOutputStream();

            g_logger.info("Started");
            
            while (m_writeSource.shouldContinue()) {

                // Queued strings are sent back to back without sleeping; the pause applies only
                // when the queue is empty.
                String stringData = m_writeSource.getDataStringToWrite();
                if (stringData != null) {
                    g_logger.info("Sent " + stringData);
                    // writeBytes keeps only the low byte of each char, so text should stay within
                    // 0 to 255, matching the raw reader's mapping. The "\n" added in line mode is
                    // what the peer's readLine waits for.
                    if(m_write_raw) {
                    	// writes the string's bytes as they are
                    	os.writeBytes(stringData);
                    }else {
                        // sends the message with a \n on the end
                        os.writeBytes(stringData + "\n");
                    }
                } else {
                    // nothing to send yet; poll again shortly
                    try {
                        // With nothing queued, the queue is checked about ten times a second.
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        assert(false);
                    }
                }
            }

        } catch (IOException e) {
            assert(false);
        }

        g_logger.info("Finished");
        
        // Reached once shouldContinue() turns false; the source drops or closes its connection
        // here.
        m_writeSource.onWriteFinished();
    }
}
