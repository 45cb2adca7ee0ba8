package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a component can not be modified or written.
 */
public class MimeDirFormatException extends MimeDirException
{
	public MimeDirFormatException(String message)
	{
		super(message);
	}


	public MimeDirFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
