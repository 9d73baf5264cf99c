// Stands in for javax.comm.NoSuchPortException of the Java Communications API (javax.comm),
// which no package registry serves.
package javax.comm;

/**
 * Thrown when the named port does not exist or cannot be opened on this machine.
 */
public class NoSuchPortException extends Exception
{
    public NoSuchPortException()
    {
        super();
    }

    public NoSuchPortException(String message)
    {
        super(message);
    }
}
