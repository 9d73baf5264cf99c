/*
 * Carries a device's byte streams over a TCP socket to a configured host and port, and watches the
 * link with a heartbeat thread. open() connects with a 5000 ms timeout, wraps the socket streams,
 * then starts a fresh heartbeat that stops any earlier one. Every 3000 ms the heartbeat tries a
 * short TCP connect to a separate port; on the first failure it calls finishCommunication and
 * ends. finishCommunication closes the socket, stops the heartbeat, waits 500 ms and removes the
 * channel from its device, which invalidates the device when no channels remain. The HID queries
 * return fixed non-HID answers.
 */
package com.garnelix.harmony.common.usbdevice.usblan;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class UsbLanDeviceCommunicationChannel implements IUsbDeviceCommunicationChannel
{

    private static final Logger LOGGER = Logger.getLogger(UsbLanDeviceCommunicationChannel.class);
    private final IUsbDevice m_UsbDevice;
    private IUsbDeviceToken m_Token;
    private OutputStream m_OutputStream;
    private InputStream m_InputStream;
    private boolean m_IsOpen;
    /**
     * Cleared only by finishCommunication and never set back to true, so a finished channel
     * reports invalid even if open() is called again.
     */
    private boolean m_Valid;
    private String m_localHostAddress;
    private String m_Host;
    private int m_PortNo;
    private Socket m_Socket;
    /**
     * Replaced on every successful open(); the previous thread is only told to stop, not joined.
     */
    private HeartbeatThread m_heartbeat;

    public UsbLanDeviceCommunicationChannel(final IUsbDevice i_UsbDevice, final IUsbDeviceToken i_Token, final String i_localHostAddress, final String i_host,
            final int i_portNo)
    {
        m_Valid = true;
        m_UsbDevice = i_UsbDevice;
        m_Token = i_Token;
        m_localHostAddress = i_localHostAddress;
        m_Host = i_host;
        m_PortNo = i_portNo;
        m_Valid = true;
    }

    @Override
    public IUsbDeviceToken getToken()
    {
        return m_Token;
    }

    @Override
    public void open() throws IOException
    {
        try
        {
            final InetAddress hostAddress = InetAddress.getByName(m_Host);
            final InetSocketAddress address = new InetSocketAddress(hostAddress, m_PortNo);
            m_Socket = new Socket();
            // Waits at most 5000 ms; a timeout surfaces as an IOException through the catch below
            // and leaves m_IsOpen unchanged.
            m_Socket.connect(address, 5000);
            m_InputStream = new DataInputStream(m_Socket.getInputStream());
            m_OutputStream = new DataOutputStream(m_Socket.getOutputStream());
            // Start HeartBeat
            if (m_heartbeat != null)
            {
                m_heartbeat.stopHeartbeat();
            }
            m_heartbeat = new HeartbeatThread();
            m_heartbeat.start();
        }
        catch (final UnknownHostException e1)
        {
            LOGGER.error(e1.getMessage(), e1);
            throw e1;
        }
        catch (final IOException e1)
        {
            LOGGER.error(e1.getMessage(), e1);
            throw e1;
        }
        // Reached only when the connect and stream setup all succeed, because both catch blocks
        // rethrow.
        m_IsOpen = true;
    }

    /**
     * Only closes the socket; the heartbeat keeps running until finishCommunication stops it or a
     * ping fails.
     */
    @Override
    public void close() throws IOException
    {
        if (m_Socket != null)
        {
            m_Socket.close();
        }
        m_IsOpen = false;
    }

    @Override
    public boolean isOpen()
    {
        return m_IsOpen;
    }

    @Override
    public boolean isValid()
    {
        // A channel that was never opened (null socket) still counts as valid, provided its own
        // flag and the device are valid.
        return m_Valid && m_UsbDevice.isValid() && (m_Socket == null || !m_Socket.isClosed());
    }

    @Override
    public boolean isHidInterface()
    {
        // This is an invalid call
        return false;
    }

    @Override
    public int getHidInputReportSize()
    {
        // This is an invalid call
        return -1;
    }

    @Override
    public int getHidOutputReportSize()
    {
        // This is an invalid call
        return -1;
    }

    @Override
    public InputStream getInputStream()
    {
        return m_InputStream;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return m_OutputStream;
    }

    /**
     * Called both by the device's invalid() and by the heartbeat thread. The flag is cleared
     * first, so the heartbeat's isValid() check then skips a second call.
     */
    @Override
    public void finishCommunication()
    {
        m_Valid = false;
        try
        {
            this.close();
        }
        catch (final IOException ex)
        {
            // Ignore error if socket fails to close.
        }
        // Shutdown heartbeat
        if (m_heartbeat != null)
        {
            m_heartbeat.stopHeartbeat();
        }
        try
        {
            // Sleep for 500ms to let the heartbeat thread get out...then
            // continue by removing the communication channel.
            Thread.sleep(500);
        }
        catch (final InterruptedException e1)
        {

        }

        // If this was the device's last channel, the device becomes invalid and re-finishes any
        // channels left in its set (none here).
        m_UsbDevice.removeCommunicationChannel(this);
    }

    /**
     * Runs as a daemon thread, so a running heartbeat does not keep the JVM alive.
     */
    public class HeartbeatThread extends Thread
    {
        private static final int HEARTBEAT_INTERVAL = 3000;
        /**
         * Connect timeout for each ping, 2 × 3000 = 6000 ms, so one cycle can last up to about 9
         * seconds.
         */
        private int m_HeartBeat_Interval = 2 * HEARTBEAT_INTERVAL;
        /**
         * Set by stopHeartbeat or after a failed ping, and read once per loop cycle.
         */
        private boolean m_done = false;

        public HeartbeatThread()
        {
            super("HeartbeatThread");
            this.setDaemon(true);
        }

        @Override
        public void run()
        {
            while (!m_done)
            {
                try
                {
                    // Run heartbeat once every HEARTBEAT_INTERVAL milliseconds
                    Thread.sleep(HEARTBEAT_INTERVAL);
                }
                catch (final Exception e1)
                {
                    // A failed sleep is only logged; the ping still runs in that cycle.
                    LOGGER.debug("Heartbeat failed to sleep", e1);
                }
                try
                {
                    Socket socket = null;
                    LOGGER.debug("Sending ping UDP to monitor TCP/IP connection: " + m_Host);
                    boolean failed = false;
                    try
                    {
                        socket = new Socket();
                        // The port setting is read on every cycle, with "9" as the default. A
                        // non-numeric value makes parseInt throw, which this catch counts as a
                        // failed ping.
                        socket.connect(new InetSocketAddress(m_Host, Integer.parseInt(UsbLanDeviceManager.getSetting("comm.usbLanHeartbeatPort", "9"))), m_HeartBeat_Interval);
                    }
                    catch (final Exception ex)
                    {
                        failed = true;
                    }
                    finally
                    {
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch (final IOException ex)
                            {
                                LOGGER.debug("Failed to close heartbeat socket", ex);
                            }
                        }
                    }
                    if (failed)
                    {
                        // Finish communications when the host is unreachable.
                        LOGGER.debug("Heartbeat failed");
                        // Calls the enclosing channel's isValid(). This avoids a second finish
                        // when the channel or device is already invalid.
                        if (isValid())
                        {
                            finishCommunication();
                        }
                        // A single failed ping ends the loop; a new heartbeat starts only through
                        // another open().
                        m_done = true;
                    }
                    else
                    {
                        LOGGER.debug("Received heartbeat ack");
                    }
                }
                catch (final Throwable ex)
                {
                    LOGGER.info("Send Heartbeat failed", ex);
                }
            }
        }

        /**
         * Only sets the flag and does not interrupt; the thread exits when the loop next checks
         * it.
         */
        public void stopHeartbeat()
        {
            m_done = true;
        }
    }
}
