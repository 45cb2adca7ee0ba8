package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;


/**
 * An authenticated session of an account: its {@link AuthToken} and config URI. {@link #getHttpAuthenticator(Context)} hands the credentials to
 * an HTTP client.
 */
public abstract class AuthSession implements HttpAuthentication
{
	protected final AuthToken authToken;
	protected final Uri config;


	protected AuthSession(AuthToken authToken, Uri config)
	{
		this.authToken = authToken;
		this.config = config;
	}


	/**
	 * Creates a session with a fresh token of the given account.
	 */
	protected AuthSession(Context context, Account account, Uri config) throws AuthenticatorException, IOException, AuthTokenException
	{
		this(AuthenticatorFactory.getInstance(context, config).tokenFromAccount(context, account), config);
	}


	public AuthToken getAuthToken()
	{
		return authToken;
	}
}
