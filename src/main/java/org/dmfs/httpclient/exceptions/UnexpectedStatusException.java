package org.dmfs.httpclient.exceptions;

/**
 * Thrown when a response has a status the request doesn't expect. Unchecked, so that executors of any request can throw it.
 */
public class UnexpectedStatusException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int status;


	public UnexpectedStatusException(int status, String message)
	{
		super(message);
		this.status = status;
	}


	public int getStatus()
	{
		return status;
	}
}
