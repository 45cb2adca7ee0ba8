/*
 * Configures an Apache HTTP client for a user name and password account. The token's type chooses
 * the setup. An MMeAuthToken registers the x-mobileme-authtoken scheme, ranks it before Digest and
 * Basic, and offers its credentials for any host. Any other token is cast to
 * UserCredentialsAuthToken, and its credentials are limited to its realm.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpParams;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.token.XMobileMeAuthScheme;


/**
 * The session of a user name and password account. With MobileMe account settings it answers x-mobileme-authtoken challenges with the
 * settings' credentials, else it answers Basic and Digest challenges with the user name and password.
 */
public final class MMeSession extends AuthSession
{
	public MMeSession(AuthToken authToken, Uri config)
	{
		super(authToken, config);
	}


	public MMeSession(Context context, Account account, Uri config) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, config);
	}


	@Override
	public AuthenticationDelegate getHttpAuthenticator(Context context)
	{
		return new AuthenticationDelegate()
		{
			@Override
			public void authenticate(AbstractHttpClient client)
			{
				if (authToken instanceof MMeAuthToken)
				{
					// The factory returns a new XMobileMeAuthScheme each time the client needs
					// one.
					client.getAuthSchemes().register("x-mobileme-authtoken", new AuthSchemeFactory()
					{
						@Override
						public AuthScheme newInstance(HttpParams params)
						{
							return new XMobileMeAuthScheme();
						}
					});
					// This is the order in which the client picks among offered challenges:
					// x-mobileme-authtoken first, then Digest, then Basic.
					client.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, Arrays.asList("x-mobileme-authtoken", AuthPolicy.DIGEST, AuthPolicy.BASIC));
					// AuthScope.ANY offers these credentials to every host, port and realm.
					client.getCredentialsProvider().setCredentials(AuthScope.ANY, authToken.getCredentials());
				}
				else
				{
					// Any port and host, but only the token's realm; a null realm acts as any
					// realm. A token that is neither type throws ClassCastException here.
					client.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, ((UserCredentialsAuthToken) authToken).getRealm()), authToken.getCredentials());
				}
			}
		};
	}
}
