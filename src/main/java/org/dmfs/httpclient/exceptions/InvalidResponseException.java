package org.dmfs.httpclient.exceptions;

/**
 * Thrown when a response can't be read. Unchecked, like {@link UnexpectedStatusException}.
 */
public class InvalidResponseException extends RuntimeException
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
