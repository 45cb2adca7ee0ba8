package org.dmfs.oauth2;

/**
 * Knows the endpoints and the client of the OAuth2 services. The class is named by the string resource oauth2_service_factory and needs a public
 * constructor without arguments.
 */
public interface OAuth2ServiceFactory
{
	public AuthorizationEndpoint getAuthorizationEndpoint(String service);


	public TokenEndpoint getTokenEndpoint(String service);


	public OAuth2Client getClient(String service);
}
