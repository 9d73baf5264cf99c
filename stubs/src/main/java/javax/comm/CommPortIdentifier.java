// Stands in for javax.comm.CommPortIdentifier of the Java Communications API (javax.comm),
// which no package registry serves. Ports are the machine's serial devices: a name such as "COM1" on Windows,
// "ttyS0" or "/dev/ttyUSB0" elsewhere.
package javax.comm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds a communications port by name and opens it.
 */
public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private static final Map identifiers = new HashMap();

    private final String name;
    private String owner = null;
    private CommPort openPort = null;

    private CommPortIdentifier(String name)
    {
        this.name = name;
    }

    /**
     * Looks up a serial port. A port that does not exist, or that cannot be opened and set up on this
     * machine, counts as no such port.
     * 
     * @param portName name of the port, e.g. "COM1", "ttyS0" or "/dev/ttyUSB0"
     * @return the port's identifier
     * @throws NoSuchPortException if there is no such serial port
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException
    {
        synchronized (identifiers)
        {
            CommPortIdentifier id = (CommPortIdentifier) identifiers.get(portName);
            if (id != null && id.isCurrentlyOwned())
            {
                return id;
            }
            try
            {
                DeviceSerialPort.configure(portName);
            }
            catch (IOException e)
            {
                throw new NoSuchPortException(portName + ": " + e.getMessage());
            }
            if (id == null)
            {
                id = new CommPortIdentifier(portName);
                identifiers.put(portName, id);
            }
            return id;
        }
    }

    public String getName()
    {
        return name;
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    public synchronized boolean isCurrentlyOwned()
    {
        return openPort != null;
    }

    public synchronized String getCurrentOwner()
    {
        return owner;
    }

    /**
     * Opens the port for the given application.
     * 
     * @param appname name of the application that will own the port
     * @param timeout time in milliseconds to wait for the port to become free
     * @return the opened port, set to 9600 bits per second, 8 data bits, no parity, 1 stop bit
     * @throws PortInUseException if the port stays owned or cannot be opened
     */
    public synchronized CommPort open(String appname, int timeout) throws PortInUseException
    {
        long deadline = System.currentTimeMillis() + Math.max(0, timeout);
        while (openPort != null)
        {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
            {
                throw new PortInUseException(owner, name + " is owned by " + owner);
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                throw new PortInUseException(owner, name + " is owned by " + owner);
            }
        }
        try
        {
            openPort = new DeviceSerialPort(this, name);
        }
        catch (IOException e)
        {
            throw new PortInUseException(null, name + " cannot be opened: " + e.getMessage());
        }
        owner = appname;
        return openPort;
    }

    /**
     * Called by a port when it is closed.
     */
    synchronized void released(CommPort port)
    {
        if (openPort == port)
        {
            openPort = null;
            owner = null;
            notifyAll();
        }
    }
}
