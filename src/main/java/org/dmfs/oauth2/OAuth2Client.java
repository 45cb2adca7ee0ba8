package org.dmfs.oauth2;

/**
 * The client that this app is registered as with an OAuth2 service.
 */
public final class OAuth2Client
{
	public final String clientId;
	public final String clientSecret;
	public final String redirectUri;


	public OAuth2Client(String clientId, String clientSecret, String redirectUri)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}
}
