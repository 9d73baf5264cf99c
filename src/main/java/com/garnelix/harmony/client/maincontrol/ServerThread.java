/*
 * Listens on a loopback-only port and runs one command per client connection. run opens the server
 * socket and hands each accepted socket to a Connection on its own thread. Each Connection reads
 * one string, splits it into arguments and passes them to the handler. When the handler returns
 * false, terminate closes the shared socket, which ends the accept loop, and the handler is asked
 * to end the application.
 */
package com.garnelix.harmony.client.maincontrol;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 @brief receive command from a client
 */
class ServerThread extends Thread
{
    private static final Logger LOGGER = Logger.getLogger(ServerThread.class.getName());
    
    
    private ServerSocket m_serverSocket;
    private final int m_port;

    private ICommandHandler mHandler;

    /**
       @brief constructor
       @param i_port 
       @param handler
       @return none
     */
    public ServerThread( int i_port, ICommandHandler handler)
    {
        super("CommandThread");
        m_port = i_port;
        mHandler = handler;
    }

    /**
       @brief run
       @return none
     */
    public void run()
    {
        try {
            // Backlog 0 lets the implementation pick its default queue length; binding to the
            // loopback address means only processes on this machine can connect.
            m_serverSocket = new ServerSocket(m_port, 0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            assert (false);
        }
        // Without -ea the assert above does nothing, so a failed bind leaves the socket null and
        // reaches the warning.
        if (m_serverSocket != null) {
            try {
                // The loop exits when terminate closes the socket and the blocked accept throws,
                // which the empty catch absorbs.
                while (m_serverSocket != null) {
                    LOGGER.info("Waiting for client");
                    Socket socket = m_serverSocket.accept();
                    LOGGER.info("Waiting for client");
                    Connection connection = new Connection(socket);
                    new Thread(connection).start();
                }
            }
            catch( IOException e )
            {
            }
        } else {
            LOGGER.warning("Could not create server socket");
        }
    }

    /**
       @brief terminate server to accept more connection 
       @return none
    */
    public void terminate()
    {
        if (m_serverSocket != null) {
            try {
                m_serverSocket.close();
            } catch (IOException e) {
                assert (false);
            }
            m_serverSocket = null;
        }
    }

    class Connection implements Runnable
    {
        private DataInputStream m_is = null;
        
        public Connection(Socket i_socket)
        {
            LOGGER.info("Received connection");
            assert (null != i_socket);
            try {
                m_is = new DataInputStream(i_socket.getInputStream());
            } catch (IOException e) {
                assert (false);
            }
        }
        
        public void run()
        {
            final DataInputStream is = m_is;
            try 
            {
                // Expects a two-byte length prefix followed by modified UTF-8, as written by
                // DataOutputStream.writeUTF.
                String command = is.readUTF();

                // For example, "a\rb" becomes ["a", "b"].
                String[] args = command.split("\r");
                
                boolean keepConnection = mHandler.runCommand(args);
                if (!keepConnection)
                {
                    terminate();
                    mHandler.terminateApp();
                }
            } 
            catch (IOException e1) 
            {
                e1.printStackTrace();
            }
            finally
            {
                if (is != null) {
                    try {
                        // Closing the socket's input stream also closes the socket itself.
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    };

}
