package org.dmfs.httpclient.exceptions;

/**
 * Thrown on a 401 Unauthorized after authentication.
 */
public class UnauthorizedException extends UnexpectedStatusException
{
	private static final long serialVersionUID = 1L;


	public UnauthorizedException(String message)
	{
		super(401, message);
	}
}
