package org.dmfs.mimedir.exceptions;

/**
 * Thrown when the value of a property can not be decoded.
 */
public class MimeDirValueException extends MimeDirException
{
	public MimeDirValueException(String message)
	{
		super(message);
	}


	public MimeDirValueException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
