package org.dmfs.rfc5545.recur;

/**
 * Thrown for a recurrence rule that does not conform to the selected RfcMode.
 */
public class InvalidRecurrenceRuleException extends Exception
{
	public InvalidRecurrenceRuleException(String message)
	{
		super(message);
	}


	public InvalidRecurrenceRuleException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
