/*
 * A checked exception built with no message or with a given one.
 */
package com.garnelix.harmony.oemdata.data;

class MissingChecksumException extends Exception
{
	public MissingChecksumException()
	{
		super();
	}

	public MissingChecksumException(String s)
	{
		super(s);
	}
}
