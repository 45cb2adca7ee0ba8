package org.dmfs.oauth2;

import java.net.URI;


/**
 * The authorization endpoint of an OAuth2 service.
 */
public final class AuthorizationEndpoint
{
	public final URI uri;


	public AuthorizationEndpoint(URI uri)
	{
		this.uri = uri;
	}
}
