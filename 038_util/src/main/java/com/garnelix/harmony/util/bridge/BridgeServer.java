/*
 * Listens on a port in a background ServerThread and wraps each accepted socket in a
 * CurrentConnection, which starts a line-mode SocketWriter and SocketReader. Only one connection
 * is active: m_currentConnection points at it. A connection's threads keep running only while it
 * is still that current one. The send and receive buffers belong to the server, not to a
 * connection, so strings still queued carry over to the next client that connects. disconnect()
 * clears the current connection and closes the listening socket.
 */
package com.garnelix.harmony.util.bridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The "server" side of the bridge. Opens a server socket and waits for a
 * client to connect.
 */
public class BridgeServer implements IBridge {

    private final static Logger g_logger = Logger.getLogger(BridgeServer.class);

    private final DataStringBuffer m_sendBuffer = new DataStringBuffer();
    private final DataStringBuffer m_receiveBuffer = new DataStringBuffer();

    /**
     * Created and used by the accept thread, but closed and nulled by terminate() on the caller's
     * thread.
     */
    private ServerSocket m_serverBridgeSocket = null;

    /**
     * Set by the CurrentConnection constructor and cleared by cleanup() or disconnect().
     * isConnected() reports whether it is non-null.
     */
    private CurrentConnection m_currentConnection = null;
    private ServerThread m_serverThread = null;

    /**
     * Class handling a thread to accept new connection.
     */
    class ServerThread extends Thread {

        private final int m_port;

        public ServerThread(int i_port) {
            super("BridgeServer");
            m_port = i_port;
            // Starting here means the constructor returns before the port is bound.
            start();
        }

        public void run() {

            try {
                // If binding fails and assertions are disabled, m_serverBridgeSocket stays null
                // and the warning branch runs.
                m_serverBridgeSocket = new ServerSocket(m_port);
            } catch (IOException e) {
                assert (false);
            }
            if (m_serverBridgeSocket != null) {
                try {
                    // The loop ends when terminate() nulls the field or when closing the socket
                    // makes accept() throw. The empty catch is how that normal shutdown exits.
                    while (m_serverBridgeSocket != null) {
                        Socket socket = m_serverBridgeSocket.accept();
                        // The connection registers itself in m_currentConnection, so the reference
                        // is not kept here.
                        new CurrentConnection(socket);
                    }
                } catch (IOException e) {
                }
            } else {
                g_logger.warn("Could not create server socket");
            }
        }

        public void terminate() {
            if (m_serverBridgeSocket != null) {
                try {
                    m_serverBridgeSocket.close();
                } catch (IOException e) {
                    assert (false);
                }
                m_serverBridgeSocket = null;
            }
        }

    }

    /**
     * Current connection that is created when a client connects.
     * 
     */
    class CurrentConnection implements SocketWriter.IWriteSource, SocketReader.IReadSource {

        private Socket m_socket = null;

        private DataOutputStream m_os = null;
        private DataInputStream m_is = null;
        
        private final SocketReader m_reader;
        private final SocketWriter m_writer;
        
        public CurrentConnection(Socket i_socket) {

            g_logger.info("Received connection");

            assert (i_socket != null);
            assert (m_currentConnection == null);
            
            // If a second client is accepted while one is active (with assertions off), this
            // replaces the old one. The old connection's shouldContinue() then turns false, and
            // its cleanup() leaves this new reference alone.
            m_currentConnection = this;

            try {
                m_is = new DataInputStream(i_socket.getInputStream());
                m_os = new DataOutputStream(i_socket.getOutputStream());
            } catch (IOException e) {
                assert (false);
            }

            m_socket = i_socket;

            m_writer = new SocketWriter(this);
            m_reader = new SocketReader(this);
        }

        public boolean shouldContinue() {
            // Both checks are needed: a connection that has been replaced, or cleared by
            // disconnect(), stops even though its socket is still open.
            if ((m_currentConnection == this) && (m_socket != null)) {
                assert (m_os != null);
                assert (m_is != null);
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
         * Draws from the server-wide buffer, so strings sent while no client was connected are
         * delivered here.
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
         * Runs on whichever thread ends first. Closing the socket also unblocks the other thread.
         * The identity check keeps a stale connection from clearing a newer one.
         */
        private void cleanup() {
            m_is = null;
            m_os = null;
            if (m_socket != null) {
                try {
                    m_socket.close();
                } catch (IOException e) {
                    assert (false);
                }
                m_socket = null;
            }
            if (m_currentConnection == this) {
                m_currentConnection = null;
            }
        }

    }

    public BridgeServer(int i_port) {

        try {
            InetAddress me = InetAddress.getLocalHost();
            String hostName = me.getHostName();
            String hostIP = me.getHostAddress();
            // Local host details are logged on a best-effort basis; a lookup failure only logs a
            // warning.
            g_logger.info("IP: " + hostIP + " Host: " + hostName + " Port: " + i_port);
        } catch (Exception e) {
            g_logger.warn("Error getting Host Name");
        }

        m_serverThread = new ServerThread(i_port);

    }

    public boolean isReconnectable() {
        // After a client drops, the accept loop keeps listening, so another client can connect.
        return true;
    }

    // implementation of the IBridge interface

    public boolean isConnected() {
        if (m_currentConnection != null) {
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() {
        // Clearing the reference makes the active connection's threads stop at their next
        // shouldContinue() check.
        m_currentConnection = null;
        if(m_serverThread != null) {
        	m_serverThread.terminate();
        	m_serverThread = null;
        }
    }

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

}
