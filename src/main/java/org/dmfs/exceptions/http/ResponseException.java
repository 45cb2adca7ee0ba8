package org.dmfs.exceptions.http;

/**
 * Thrown when an HTTP exchange fails for a reason of the response or the request.
 */
public class ResponseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ResponseException(String message)
	{
		super(message);
	}


	public ResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
