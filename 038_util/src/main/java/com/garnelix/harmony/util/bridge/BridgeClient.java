/*
 * Connects a TCP socket to the given host and port when constructed, then starts a writer thread
 * and a reader thread that both use this object as their source. Strings queued by sendDataString
 * wait in m_sendBuffer until the writer thread takes them. Strings the reader thread reads are
 * queued in m_receiveBuffer for receiveDataString to poll. m_socket serves as the shared run flag:
 * both threads loop while it is non-null, and cleanup() or disconnect() clears it.
 */
package com.garnelix.harmony.util.bridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * The "client" side of the bridge. Connects to a bridge server at the given
 * host and port.
 */
public class BridgeClient implements IBridge, SocketWriter.IWriteSource, SocketReader.IReadSource {

    private final static Logger g_logger = Logger.getLogger(BridgeServer.class);

    private Socket m_socket = null;

    private DataOutputStream        m_os = null;
    private DataInputStream         m_is = null;

    /**
     * Filled on the caller's thread by sendDataString and drained by the writer thread.
     */
    private final DataStringBuffer  m_sendBuffer = new DataStringBuffer();
    /**
     * Filled by the reader thread and drained on the caller's thread by receiveDataString.
     */
    private final DataStringBuffer  m_receiveBuffer = new DataStringBuffer();

    private String m_host;
    private int m_port;

    private void SetupBridgeClient(String i_host, int i_port, boolean RawStream)
    {
       try {
         m_host = i_host;
         m_port = i_port;
         // Connects at once and blocks until the connection succeeds or fails.
         m_socket = new Socket(i_host, i_port);

         // Both streams must be set before the threads start, because each thread fetches its
         // stream once at the top of run().
         m_is = new DataInputStream(m_socket.getInputStream());
         m_os = new DataOutputStream(m_socket.getOutputStream());           

          // if we had a successful connection (no exception thrown) spool off a
         // reader and writer threads.
          new SocketWriter(this, RawStream);
          new SocketReader(this, RawStream);
         
       } catch (UnknownHostException e1) {
          // With assertions disabled a failed connect is swallowed, and m_socket stays null, so
          // isConnected() returns false.
          assert(false);
       } catch (IOException e) {
          assert(false);
       }
    }

    public BridgeClient(String i_host, int i_port, boolean RawStream) {
       SetupBridgeClient(i_host, i_port, RawStream);
    }

	 public BridgeClient(String i_host, int i_port) {
       // Line mode: the reader splits input on line ends, and the writer appends "\n" to each
       // string.
       SetupBridgeClient(i_host, i_port, false);
	 }
    
	 public String getHost()
	 {
		 return m_host;
	 }
	 
	 public int getPort()
	 {
		 return m_port;
	 }
    /**
     * Once the connection ends, this client never opens a new one.
     */
    public boolean isReconnectable() {
        return false;
    }

    // implementation of the SocketWriter.IWriteSource and SocketReader.IReadSource interfaces
    public boolean shouldContinue() {
        if (m_socket != null) {
            assert(m_os != null);
            assert(m_is != null);
            return true;
        } else {
            return false;
        }
	}

    public DataOutputStream getOutputStream() {
        return m_os;
    }

    public DataInputStream getInputStream() {
        return m_is;
    }
    
    public void onDataStringRead(String i_data) {
        m_receiveBuffer.pushDataString(i_data);
    }

    public void onReadFinished() {
        cleanup();
    }

    /**
     * Returns null when nothing is queued; the writer thread then sleeps 100 ms and polls again.
     */
    public String getDataStringToWrite() {
        if (m_sendBuffer.hasData()) {
            return m_sendBuffer.popDataString();
        } else {
            return null;
        }
    }

    public void onWriteFinished() {
        cleanup();
    }
    
    /**
     * Called by whichever of the reader or writer thread ends first. Clearing m_socket makes
     * shouldContinue() false, so the other thread leaves its loop at its next check.
     */
    private void cleanup() {
        m_is = null;
        m_os = null;
        m_socket = null;
    }

    // implementation of the IBridge interface

    public void sendDataString(String i_data) {
        m_sendBuffer.pushDataString(i_data);
    }

    public String receiveDataString() {
        if (m_receiveBuffer.hasData()) {
            return m_receiveBuffer.popDataString();
        } else {
            return null;
        }
    }

    /**
     * Closing the socket makes a read blocked in the reader thread throw, which ends that thread.
     */
    public void disconnect() {

        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (IOException e) {
                assert(false);
            }
            m_socket = null;
            m_is = null;
            m_os = null;
        }

    }

    /**
     * True from a successful connect until either thread finishes or disconnect() is called.
     */
    public boolean isConnected() {
        return (shouldContinue() != false);
    }

}
