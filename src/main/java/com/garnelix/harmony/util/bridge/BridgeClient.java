/*
 * Opens a TCP connection to a host and port, then moves strings between two in-memory queues and
 * that socket. The constructor connects, then starts one writer thread and one reader thread that
 * call back into this object: the writer drains the send queue and the reader fills the receive
 * queue. Both threads loop while the socket field is non-null. Whichever thread finishes first
 * clears the socket and streams, so the other stops at its next check. Callers use sendDataString
 * and receiveDataString, which never block.
 */
package com.garnelix.harmony.util.bridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class BridgeClient implements IBridge, com.garnelix.harmony.util.bridge.SocketWriter.IWriteSource, com.garnelix.harmony.util.bridge.SocketReader.IReadSource
{

    /**
     * RawStream true sends strings without line breaks and reads fixed chunks instead of lines;
     * the two-argument constructor uses line mode.
     */
    public BridgeClient(String i_host, int i_port, boolean RawStream)
    {
        m_socket = null;
        m_os = null;
        m_is = null;
        m_sendBuffer = new DataStringBuffer();
        m_receiveBuffer = new DataStringBuffer();
        SetupBridgeClient(i_host, i_port, RawStream);

    }

    public BridgeClient(String i_host, int i_port)
    {
        m_socket = null;
        m_os = null;
        m_is = null;
        m_sendBuffer = new DataStringBuffer();
        m_receiveBuffer = new DataStringBuffer();
        SetupBridgeClient(i_host, i_port, false);
    }

    private void SetupBridgeClient(String i_host, int i_port, boolean RawStream)
    {

        try
        {
            m_host = i_host;
            m_port = i_port;
            // If connecting fails, the exception is swallowed, since the assert only fires with
            // assertions enabled. No threads start and isConnected reports false.
            m_socket = new Socket(i_host, i_port);
            m_is = new DataInputStream(m_socket.getInputStream());
            m_os = new DataOutputStream(m_socket.getOutputStream());
            // Both threads start themselves in their constructors and read the streams once at the
            // start of run, so they must be created only after the streams are set.
            new com.garnelix.harmony.util.bridge.SocketWriter(this, RawStream);
            new com.garnelix.harmony.util.bridge.SocketReader(this, RawStream);
            return;
        }
        catch(UnknownHostException unknownhost)
        {
            assert false;
            return;
        }
        catch(IOException e)
        {
            assert false;
        }
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public boolean isReconnectable()
    {
        return false;
    }

    public boolean shouldContinue()
    {
        // The socket field doubles as the run flag for both threads; cleanup and disconnect end
        // them by setting it to null.
        if(m_socket != null)
        {
            assert m_os != null;
            assert m_is != null;
            return true;
        }
        return false;
    }

    public DataOutputStream getOutputStream()
    {
        return m_os;
    }

    public DataInputStream getInputStream()
    {
        return m_is;
    }

    public void onDataStringRead(String i_data)
    {
        m_receiveBuffer.pushDataString(i_data);
    }

    public void onReadFinished()
    {
        cleanup();
    }

    public String getDataStringToWrite()
    {
        if(m_sendBuffer.hasData())
            return m_sendBuffer.popDataString();
        else
            return null;
    }

    public void onWriteFinished()
    {
        cleanup();
    }

    /**
     * Called from whichever thread ends first; it only drops the references and does not close the
     * socket.
     */
    private void cleanup()
    {
        m_is = null;
        m_os = null;
        m_socket = null;
    }

    public void sendDataString(String i_data)
    {
        m_sendBuffer.pushDataString(i_data);
    }

    public String receiveDataString()
    {
        if(m_receiveBuffer.hasData())
            return m_receiveBuffer.popDataString();
        else
            return null;
    }

    /**
     * Closing the socket makes a blocked read or write throw, so both threads leave their loops
     * and call cleanup.
     */
    public void disconnect()
    {
        if(m_socket != null)
        {
            try
            {
                m_socket.close();
            }
            catch(IOException e)
            {
                assert false;
            }
            m_socket = null;
            m_is = null;
            m_os = null;
        }
    }

    public boolean isConnected()
    {
        if(shouldContinue())
            return true;
        else
            return false;
    }

    private Socket m_socket;
    private DataOutputStream m_os;
    private DataInputStream m_is;
    private final DataStringBuffer m_sendBuffer;
    private final DataStringBuffer m_receiveBuffer;
    private String m_host;
    private int m_port;
}
