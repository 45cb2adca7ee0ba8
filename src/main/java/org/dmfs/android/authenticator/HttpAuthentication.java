package org.dmfs.android.authenticator;

import android.content.Context;

import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;


/**
 * An {@link Authentication} that authenticates HTTP requests.
 */
public interface HttpAuthentication extends Authentication
{
	/**
	 * Returns the {@link AuthenticationDelegate} that sets up an HTTP client for this authentication.
	 */
	public AuthenticationDelegate getHttpAuthenticator(Context context);
}
