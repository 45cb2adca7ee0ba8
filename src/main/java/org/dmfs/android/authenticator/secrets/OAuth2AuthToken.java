package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * An OAuth2 access token and the time it expires.
 */
public final class OAuth2AuthToken extends AuthToken
{
	/**
	 * @param expiresAt
	 *            The time the access token expires, in milliseconds since the epoch.
	 * @param tokenType
	 *            The token type, <code>null</code> for "Bearer".
	 */
	public OAuth2AuthToken(Context context, String accessToken, long expiresAt, String tokenType)
	{
		this(context, new String[] { accessToken, Long.toString(expiresAt), tokenType });
	}


	private OAuth2AuthToken(Context context, String[] values)
	{
		super(context, values);
	}


	public String getAccessToken()
	{
		return values[0];
	}


	public long getExpiresAt()
	{
		return Long.parseLong(values[1]);
	}


	public String getTokenType()
	{
		return values[2] == null ? "Bearer" : values[2];
	}
}
