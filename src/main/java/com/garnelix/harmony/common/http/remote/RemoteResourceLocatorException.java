package com.garnelix.harmony.common.http.remote;

/**
 * This Exception will be thrown by the RemoteResourceLocator class
 */
public class RemoteResourceLocatorException extends Exception
{
	public RemoteResourceLocatorException()
	{
		super();
	}

	public RemoteResourceLocatorException(String s)
	{
		super(s);
	}

	public RemoteResourceLocatorException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Used for HTTP and IO failures, keeping the original exception as the cause.
	 */
	public RemoteResourceLocatorException(String s, Throwable cause)
	{
		super(s, cause);
	}

}
