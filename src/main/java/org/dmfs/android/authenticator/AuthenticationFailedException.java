package org.dmfs.android.authenticator;

/**
 * Thrown when a service refuses the credentials of an account.
 */
public class AuthenticationFailedException extends AuthTokenException
{
	private static final long serialVersionUID = 1L;


	public AuthenticationFailedException(String message)
	{
		super(message);
	}
}
