// Part of the stand-in for the Java Communications API (javax.comm), which no package registry serves:
// a serial port backed by the machine's device file, set up with stty (Linux, Mac OS X) or mode (Windows).
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A serial port opened on its device file at 9600 bits per second, 8 data bits, no parity, 1 stop bit.
 */
class DeviceSerialPort extends SerialPort
{
    private static final int BAUD_RATE = 9600;
    private static final long POLL_INTERVAL = 2;

    private final CommPortIdentifier identifier;
    private final RandomAccessFile file;
    private final FileInputStream in;
    private final FileOutputStream out;
    private volatile boolean closed = false;
    private volatile int receiveTimeout = -1;
    private InputStream inputStream = null;

    DeviceSerialPort(CommPortIdentifier identifier, String portName) throws IOException
    {
        configure(portName);
        this.identifier = identifier;
        this.name = portName;
        file = new RandomAccessFile(devicePath(portName), "rw");
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
    }

    /**
     * Sets the port to 9600 bits per second, 8 data bits, no parity, 1 stop bit, raw bytes.
     * 
     * @param portName name of the port
     * @throws IOException if the port does not exist or is no serial port
     */
    static void configure(String portName) throws IOException
    {
        String os = System.getProperty("os.name").toLowerCase();
        String path = devicePath(portName);
        String[] cmd;
        if (os.startsWith("windows"))
        {
            String port = portName.endsWith(":") ? portName : portName + ":";
            cmd = new String[] { "mode", port, "BAUD=" + BAUD_RATE, "PARITY=N", "DATA=8", "STOP=1" };
        }
        else
        {
            if (!new File(path).exists())
            {
                throw new IOException("no device " + path);
            }
            String deviceOption = os.startsWith("mac") ? "-f" : "-F";
            cmd = new String[] { "stty", deviceOption, path, String.valueOf(BAUD_RATE), "cs8", "-cstopb", "-parenb",
                "raw", "-echo", "clocal" };
        }
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream output = process.getInputStream();
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = output.read()) != -1)
        {
            text.append((char) c);
        }
        int exitCode;
        try
        {
            exitCode = process.waitFor();
        }
        catch (InterruptedException e)
        {
            throw new IOException("interrupted while setting up " + portName);
        }
        if (exitCode != 0)
        {
            throw new IOException(text.toString().trim());
        }
    }

    /**
     * @return the device file of the port: the name itself if it is a path, "\\.\COMn" on Windows, else under /dev
     */
    static String devicePath(String portName)
    {
        if (portName.startsWith("/") || portName.startsWith("\\\\"))
        {
            return portName;
        }
        if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
        {
            return "\\\\.\\" + (portName.endsWith(":") ? portName.substring(0, portName.length() - 1) : portName);
        }
        return "/dev/" + portName;
    }

    public int getBaudRate()
    {
        return BAUD_RATE;
    }

    public synchronized InputStream getInputStream() throws IOException
    {
        checkOpen();
        if (inputStream == null)
        {
            inputStream = new PortInputStream();
        }
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException
    {
        checkOpen();
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                checkOpen();
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                checkOpen();
                out.write(b, off, len);
            }

            public void flush() throws IOException
            {
                checkOpen();
                out.flush();
            }

            public void close()
            {
            }
        };
    }

    public void close()
    {
        if (closed)
        {
            return;
        }
        closed = true;
        try
        {
            file.close();
        }
        catch (IOException e)
        {
        }
        identifier.released(this);
    }

    public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException
    {
        if (rcvTimeout < 0)
        {
            throw new UnsupportedCommOperationException("negative receive timeout " + rcvTimeout);
        }
        receiveTimeout = rcvTimeout;
    }

    public boolean isReceiveTimeoutEnabled()
    {
        return receiveTimeout >= 0;
    }

    public boolean isReceiveThresholdEnabled()
    {
        return false;
    }

    private void checkOpen() throws IOException
    {
        if (closed)
        {
            throw new IOException(name + " is closed");
        }
    }

    /**
     * Reads from the port. With a receive timeout, a read returns what has arrived once data is there, or
     * nothing when the timeout passes first.
     */
    private class PortInputStream extends InputStream
    {
        public int read() throws IOException
        {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return n == 1 ? (b[0] & 0xff) : -1;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            checkOpen();
            if (len == 0)
            {
                return 0;
            }
            int timeout = receiveTimeout;
            if (timeout < 0)
            {
                return in.read(b, off, len);
            }
            long deadline = System.currentTimeMillis() + timeout;
            while (true)
            {
                checkOpen();
                int available = in.available();
                if (available > 0)
                {
                    return in.read(b, off, Math.min(available, len));
                }
                if (System.currentTimeMillis() >= deadline)
                {
                    return 0;
                }
                try
                {
                    Thread.sleep(POLL_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    return 0;
                }
            }
        }

        public int available() throws IOException
        {
            checkOpen();
            return in.available();
        }

        public void close()
        {
        }
    }
}
