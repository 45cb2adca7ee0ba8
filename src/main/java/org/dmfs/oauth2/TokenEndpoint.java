package org.dmfs.oauth2;

import java.net.URI;


/**
 * The token endpoint of an OAuth2 service.
 */
public final class TokenEndpoint
{
	public final URI uri;


	public TokenEndpoint(URI uri)
	{
		this.uri = uri;
	}
}
