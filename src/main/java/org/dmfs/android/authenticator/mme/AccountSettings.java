package org.dmfs.android.authenticator.mme;

/**
 * The settings of a MobileMe account: the name and the auth token to send in x-mobileme-authtoken requests.
 */
public class AccountSettings
{
	public String username;
	public String password;


	public AccountSettings(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
}
