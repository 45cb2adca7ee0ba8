/*
 * Keeps an account's user name, password and realm as a StoredSecret of type "password"; only the
 * password is encoded, and StoredSecret.fromString tries this class before the others.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * The user name and password of an account.
 */
public final class UserCredentialsSecret extends StoredSecret
{
	public final static String TYPE = "password";


	public UserCredentialsSecret(Context context, String username, String password, String realm)
	{
		super(context, TYPE);
		put("username", username);
		put("password", password);
		put("realm", realm);
	}


	public UserCredentialsSecret(String stored)
	{
		// Rejects any stored value whose type isn't "password", which lets fromString fall through
		// to the OAuth2 and client-certificate secrets.
		super(TYPE, stored);
	}


	public String getUsername()
	{
		return get("username");
	}


	public String getPassword()
	{
		return get("password");
	}
}
