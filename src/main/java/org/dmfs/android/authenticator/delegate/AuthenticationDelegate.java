package org.dmfs.android.authenticator.delegate;

import org.apache.http.impl.client.AbstractHttpClient;


/**
 * Hands the credentials of a session to an HTTP client.
 */
public interface AuthenticationDelegate
{
	/**
	 * Sets up the given client to authenticate its requests.
	 */
	public void authenticate(AbstractHttpClient client);
}
