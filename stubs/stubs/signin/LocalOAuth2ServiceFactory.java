package stubs.signin;

import java.net.URI;

import org.dmfs.oauth2.AuthorizationEndpoint;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.OAuth2ServiceFactory;
import org.dmfs.oauth2.TokenEndpoint;


/**
 * Stand-in for the sign-in services' configuration (endpoints and registered client) that the string resource oauth2_service_factory names. The
 * service name is the "host:port" of an {@link OAuth2ServerStub}, e.g. the config URI "oauth2:127.0.0.1:8080#scope=calendar".
 */
public final class LocalOAuth2ServiceFactory implements OAuth2ServiceFactory
{
	@Override
	public AuthorizationEndpoint getAuthorizationEndpoint(String service)
	{
		return new AuthorizationEndpoint(URI.create("http://" + service + "/authorize"));
	}


	@Override
	public TokenEndpoint getTokenEndpoint(String service)
	{
		return new TokenEndpoint(URI.create("http://" + service + "/token"));
	}


	@Override
	public OAuth2Client getClient(String service)
	{
		return new OAuth2Client("dorrinia-connect", null, "http://localhost/oauth2callback");
	}
}
