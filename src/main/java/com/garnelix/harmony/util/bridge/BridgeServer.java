/*
 * Listens on a port on a background thread and serves one client at a time, moving strings between
 * two shared queues and that client's socket. Each accepted socket becomes a CurrentConnection,
 * which registers itself as the current one and starts its own reader and writer threads. Those
 * threads run only while their connection is still the current one and its socket is open. When
 * either thread finishes, the connection closes the socket and clears itself. The queues belong to
 * the server, so strings queued while no client is connected wait for the next one.
 */
package com.garnelix.harmony.util.bridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class BridgeServer implements IBridge
{
    /**
     * One accepted client, sharing m_currentConnection, m_sendBuffer and m_receiveBuffer with the
     * server.
     */
    class CurrentConnection implements com.garnelix.harmony.util.bridge.SocketWriter.IWriteSource, com.garnelix.harmony.util.bridge.SocketReader.IReadSource
    {

        public boolean shouldContinue()
        {
            // The identity check lets a newer connection, or disconnect setting the field to null,
            // stop this connection's threads at their next loop check.
            if(m_currentConnection == this && m_socket != null)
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

        private void cleanup()
        {
            m_is = null;
            m_os = null;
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
            }
            // The shared field is cleared only if it still points here, so an old connection
            // finishing late does not drop a newer client.
            if(m_currentConnection == this)
                m_currentConnection = null;
        }

        private Socket m_socket;
        private DataOutputStream m_os;
        private DataInputStream m_is;
        private SocketReader m_reader;
        private SocketWriter m_writer;

        public CurrentConnection(Socket i_socket)
        {
            m_socket = null;
            m_os = null;
            m_is = null;
            LOGGER.info("Received connection");
            assert i_socket != null;
            // With assertions off, a second client simply replaces the first, whose threads then
            // stop because its shouldContinue fails.
            assert m_currentConnection == null;
            m_currentConnection = this;
            try
            {
                m_is = new DataInputStream(i_socket.getInputStream());
                m_os = new DataOutputStream(i_socket.getOutputStream());
            }
            catch(IOException e)
            {
                assert false;
            }
            m_socket = i_socket;
            // The threads start at once in line mode: each write ends with a newline and each read
            // is one readLine.
            m_writer = new SocketWriter(this);
            m_reader = new SocketReader(this);
        }
    }

    class ServerThread extends Thread
    {

        public void run()
        {
            try
            {
                m_serverBridgeSocket = new ServerSocket(m_port);
            }
            catch(IOException e)
            {
                assert false;
            }
            if(m_serverBridgeSocket != null)
            {
                try
                {
                    // The loop ends when terminate closes the socket: accept then throws, the
                    // empty catch swallows it, and the thread exits.
                    while(m_serverBridgeSocket != null) 
                    {
                        Socket socket = m_serverBridgeSocket.accept();
                        new CurrentConnection(socket);
                    }
                }
                catch(IOException e) { }
            }
            else
            {
                LOGGER.warn("Could not create server socket");
            }
        }

        public void terminate()
        {
            if(m_serverBridgeSocket != null)
            {
                try
                {
                    m_serverBridgeSocket.close();
                }
                catch(IOException e)
                {
                    assert false;
                }
                m_serverBridgeSocket = null;
            }
        }

        private final int m_port;

        public ServerThread(int i_port)
        {
            super("BridgeServer");
            m_port = i_port;
            start();
        }
    }
    
    private static final Logger LOGGER;
     
    public BridgeServer(int i_port)
    {
    	m_sendBuffer = new DataStringBuffer();
        m_receiveBuffer = new DataStringBuffer();
        m_serverBridgeSocket = null;
        m_currentConnection = null;
        m_serverThread = null;

        try
        {
        	// Only logs the local address and name; a failure here does not stop the server from
        	// starting.
        	InetAddress me = InetAddress.getLocalHost();   
            String hostName = me.getHostName(); 
            String hostIP = me.getHostAddress();
        	LOGGER.info("IP: " + hostIP  + " Host: " + hostName + " Port: " + i_port);
        }
        catch (Exception e)
        {
        	LOGGER.warn("Error getting Host Name");
        }
        
        // ServerThread starts itself, so listening begins in the background before this
        // constructor returns.
        m_serverThread = new ServerThread(i_port);
    }

    public boolean isReconnectable()
    {
        return true;
    }

    public boolean isConnected()
    {
        if(m_currentConnection != null)
            return true;
        else
            return false;
    }

    public void disconnect()   
    {
        // Clearing the current connection makes its loops see shouldContinue false. The writer
        // notices within its 100 ms poll, and its cleanup closes the socket, which also ends a
        // blocked reader.
        m_currentConnection = null;
        if(m_serverThread != null)
        {
            // Closing the listening socket ends the accept loop, so no new clients are taken.
            m_serverThread.terminate();
            m_serverThread = null;
        }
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


    private final DataStringBuffer m_sendBuffer;
    private final DataStringBuffer m_receiveBuffer;
    private ServerSocket m_serverBridgeSocket;
    private CurrentConnection m_currentConnection;
    private ServerThread m_serverThread;
    
    static 
    {
    	LOGGER = Logger.getLogger(com.garnelix.harmony.util.bridge.BridgeServer.class);
    }
}
