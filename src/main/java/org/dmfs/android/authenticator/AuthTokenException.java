package org.dmfs.android.authenticator;

/**
 * Thrown when no auth token can be had for a secret.
 */
public class AuthTokenException extends AuthenticationException
{
	private static final long serialVersionUID = 1L;


	public AuthTokenException(String message)
	{
		super(message);
	}


	public AuthTokenException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
