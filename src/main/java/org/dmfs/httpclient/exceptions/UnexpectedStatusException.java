package org.dmfs.httpclient.exceptions;

/**
 * Thrown when a response has a status the request doesn't expect.
 */
public class UnexpectedStatusException extends Exception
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
