package org.dmfs.visit;

/**
 * Thrown when a sync entity can not be visited.
 */
public class VisitException extends Exception
{
	public VisitException(String message)
	{
		super(message);
	}


	public VisitException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
