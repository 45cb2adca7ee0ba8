package org.dmfs.mimedir.exceptions;

/**
 * Base of the errors of the MIME-DIR (iCalendar) library.
 */
public class MimeDirException extends Exception
{
	public MimeDirException(String message)
	{
		super(message);
	}


	public MimeDirException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
