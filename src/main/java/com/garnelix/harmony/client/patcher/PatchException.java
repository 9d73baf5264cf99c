package com.garnelix.harmony.client.patcher;

/**
 * Thrown when checking for, downloading, verifying or installing a patch fails.
 */
public class PatchException extends Exception
{
    /*
     * Failure described by a message
     */
    public PatchException( String message )
    {
        super( message );
    }

    /*
     * Failure described by a message, caused by another exception
     */
    public PatchException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /*
     * Failure caused by another exception
     */
    public PatchException( Throwable cause )
    {
        // The message becomes the cause's toString, or null when the cause is null.
        super( cause );
    }
}
