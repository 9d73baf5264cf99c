// Stands in for javax.comm.UnsupportedCommOperationException of the Java Communications API (javax.comm),
// which no package registry serves.
package javax.comm;

/**
 * Thrown when a port does not support the requested operation.
 */
public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException()
    {
        super();
    }

    public UnsupportedCommOperationException(String message)
    {
        super(message);
    }
}
