package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a content line or a value can not be parsed or created.
 */
public class MimeDirParseException extends MimeDirException
{
	public MimeDirParseException(String message)
	{
		super(message);
	}


	public MimeDirParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
