package org.dmfs.dav.exceptions;

/**
 * Thrown when the server refuses the credentials (401 after authentication).
 */
public class AuthorizationException extends DavException
{
	private static final long serialVersionUID = 1L;


	public AuthorizationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
