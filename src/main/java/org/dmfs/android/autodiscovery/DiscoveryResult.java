package org.dmfs.android.autodiscovery;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * The credentials the wizard collected for an account. The user name is the account name.
 */
public final class DiscoveryResult
{
	public final String accountName;
	public final String userName;
	public final String authScheme;
	public final StoredSecret secret;
	public final AuthToken authToken;


	public DiscoveryResult(String accountName, String authScheme, StoredSecret secret, AuthToken authToken)
	{
		this.accountName = accountName;
		this.userName = accountName;
		this.authScheme = authScheme;
		this.secret = secret;
		this.authToken = authToken;
	}
}
