package org.dmfs.property.values;

/**
 * Thrown when a property value can not be parsed.
 */
public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}


	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
