// Stands in for javax.comm.PortInUseException of the Java Communications API (javax.comm),
// which no package registry serves.
package javax.comm;

/**
 * Thrown when a port is owned by another user or cannot be opened at the moment.
 */
public class PortInUseException extends Exception
{
    /** Name of the application that owns the port, or null if unknown. */
    public String currentOwner;

    public PortInUseException(String owner, String message)
    {
        super(message);
        currentOwner = owner;
    }
}
