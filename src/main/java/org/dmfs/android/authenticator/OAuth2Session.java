/*
 * Adds the OAuth2 access token of a session to an Apache HTTP client. The token is cast and
 * captured when the delegate is made, and each request of that client then gets an Authorization
 * header built from it. A renewed token needs a new session and delegate.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;


/**
 * The session of an OAuth2 account: it sends the access token with every request.
 */
public final class OAuth2Session extends AuthSession
{
	public OAuth2Session(OAuth2AuthToken authToken, Uri config)
	{
		super(authToken, config);
	}


	public OAuth2Session(Context context, Account account, Uri config) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, config);
	}


	@Override
	public AuthenticationDelegate getHttpAuthenticator(Context context)
	{
		// Casting here makes a wrong token type fail at delegate creation, not on the first
		// request.
		final OAuth2AuthToken token = (OAuth2AuthToken) authToken;
		return new AuthenticationDelegate()
		{
			@Override
			public void authenticate(AbstractHttpClient client)
			{
				client.addRequestInterceptor(new HttpRequestInterceptor()
				{
					@Override
					public void process(HttpRequest request, HttpContext context)
					{
						// setHeader replaces any existing Authorization header. For example, token
						// type "Bearer" and access token "abc" give "Bearer abc".
						request.setHeader("Authorization", token.getTokenType() + " " + token.getAccessToken());
					}
				});
			}
		};
	}
}
