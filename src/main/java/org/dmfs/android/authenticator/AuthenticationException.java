package org.dmfs.android.authenticator;

/**
 * Thrown when an account can't be authenticated.
 */
public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;


	public AuthenticationException(String message)
	{
		super(message);
	}


	public AuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
