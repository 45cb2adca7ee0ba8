package org.dmfs.httpclient.exceptions;

/**
 * Thrown when a response can't be read.
 */
public class InvalidResponseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidResponseException(String message)
	{
		super(message);
	}


	public InvalidResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
