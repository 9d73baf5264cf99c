// Stands in for javax.comm.SerialPort of the Java Communications API (javax.comm),
// which no package registry serves.
package javax.comm;

/**
 * An RS-232 serial port.
 */
public abstract class SerialPort extends CommPort
{
    /**
     * @return the port's speed in bits per second
     */
    public abstract int getBaudRate();
}
