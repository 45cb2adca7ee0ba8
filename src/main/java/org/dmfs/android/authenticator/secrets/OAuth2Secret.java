/*
 * Holds an OAuth2 refresh token, with its service and scope, as a StoredSecret of type "oauth2";
 * the refresh token is a secret field, so put encodes it and get decodes it.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * The refresh token of an OAuth2 account.
 */
public final class OAuth2Secret extends StoredSecret
{
	public final static String TYPE = "oauth2";


	public OAuth2Secret(Context context, String refreshToken, String service, String scope)
	{
		super(context, TYPE);
		put("refresh_token", refreshToken);
		put("service", service);
		put("scope", scope);
	}


	public OAuth2Secret(String stored)
	{
		// Throws IllegalArgumentException unless the stored value is JSON whose type is "oauth2".
		super(TYPE, stored);
	}


	public String getRefreshToken()
	{
		return get("refresh_token");
	}
}
