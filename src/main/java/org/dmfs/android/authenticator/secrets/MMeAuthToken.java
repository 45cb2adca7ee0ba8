package org.dmfs.android.authenticator.secrets;

import android.content.Context;

import org.apache.http.auth.Credentials;
import org.dmfs.android.authenticator.mme.AccountSettings;
import org.dmfs.android.authenticator.token.UserCredentials;


/**
 * The account settings that the MobileMe account-settings service returned for a user name and password.
 */
public final class MMeAuthToken extends AuthToken
{
	public MMeAuthToken(Context context, AccountSettings settings, String username, String password)
	{
		this(context, new String[] { settings.username, settings.password, username, password });
	}


	private MMeAuthToken(Context context, String[] values)
	{
		super(context, values);
	}


	/**
	 * Returns the credentials of the account settings, for x-mobileme-authtoken requests.
	 */
	@Override
	public Credentials getCredentials()
	{
		return new UserCredentials(new AccountSettings(values[0], values[1]));
	}
}
