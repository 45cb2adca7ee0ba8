package org.dmfs.httpclient.exceptions;

/**
 * Thrown on a redirection the request doesn't follow.
 */
public class RedirectionException extends UnexpectedStatusException
{
	private static final long serialVersionUID = 1L;


	public RedirectionException(int status, String message)
	{
		super(status, message);
	}
}
