package org.dmfs.sync;

/**
 * Base of the errors of the sync framework.
 */
public class SyncException extends Exception
{
	public SyncException(String message)
	{
		super(message);
	}


	public SyncException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
