package org.dmfs.android.authenticator.secrets;

import android.content.Context;

import org.dmfs.android.authenticator.mme.AccountSettings;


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


	public AccountSettings getAccountSettings()
	{
		return new AccountSettings(values[0], values[1]);
	}
}
