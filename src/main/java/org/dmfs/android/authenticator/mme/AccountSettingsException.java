package org.dmfs.android.authenticator.mme;

/**
 * Thrown when no account settings can be had for an account.
 */
public class AccountSettingsException extends Exception
{
	private static final long serialVersionUID = 1L;


	public AccountSettingsException(String message)
	{
		super(message);
	}


	public AccountSettingsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
