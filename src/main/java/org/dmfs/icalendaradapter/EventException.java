package org.dmfs.icalendaradapter;

/**
 * Thrown for a broken event or task, for instance an invalid RRULE in strict mode.
 */
public class EventException extends Exception
{
	public EventException(String message)
	{
		super(message);
	}


	public EventException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
