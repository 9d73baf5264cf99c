// Stands in for javax.comm.CommPort of the Java Communications API (javax.comm),
// which no package registry serves.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A communications port opened through CommPortIdentifier.open.
 */
public abstract class CommPort
{
    protected String name;

    /**
     * @return the name of the port, as given to CommPortIdentifier.getPortIdentifier
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the stream that reads from the port
     * @throws IOException if the port is closed or cannot be read
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * @return the stream that writes to the port
     * @throws IOException if the port is closed or cannot be written
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Closes the port and hands it back, so that it can be opened again.
     */
    public abstract void close();

    /**
     * Makes reads return after the given time when no data arrives.
     * 
     * @param rcvTimeout time in milliseconds
     * @throws UnsupportedCommOperationException if the port cannot time out reads
     */
    public abstract void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException;

    /**
     * @return true if reads time out
     */
    public abstract boolean isReceiveTimeoutEnabled();

    /**
     * @return true if reads wait for a threshold number of bytes
     */
    public abstract boolean isReceiveThresholdEnabled();

    public String toString()
    {
        return name;
    }
}
