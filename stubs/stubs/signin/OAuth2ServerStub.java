package stubs.signin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dmfs.oauth2.UriParameters;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;


/**
 * Stand-in for an OAuth2 sign-in service. POST /token grants access tokens for the refresh tokens it issued (grant_type=refresh_token), valid
 * for one hour, with the requested scope; GET /userinfo answers the user name of a valid "Authorization: Bearer" token. {@link #signIn(String)}
 * stands in for a user signing in on the authorization page.
 */
public final class OAuth2ServerStub extends StubServer
{
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();


	public OAuth2ServerStub() throws IOException
	{
		super();
	}


	/**
	 * Signs the given user in and returns the refresh token that the service grants.
	 */
	public String signIn(String user)
	{
		String refreshToken = "rt-" + UUID.randomUUID();
		refreshTokens.put(refreshToken, user);
		return refreshToken;
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if ("/token".equals(path) && "POST".equals(exchange.getRequestMethod()))
		{
			UriParameters form = new UriParameters(body(exchange));
			String user = form.get("refresh_token") == null ? null : refreshTokens.get(form.get("refresh_token"));
			if (form.get("client_id") == null)
			{
				answer(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
			}
			else if (!"refresh_token".equals(form.get("grant_type")))
			{
				answer(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
			}
			else if (user == null)
			{
				answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"unknown refresh token\"}");
			}
			else
			{
				String accessToken = "at-" + UUID.randomUUID();
				accessTokens.put(accessToken, user);
				JSONObject response = new JSONObject();
				try
				{
					response.put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600).put("scope", form.get("scope"));
				}
				catch (org.json.JSONException e)
				{
					throw new IOException(e);
				}
				answer(exchange, 200, "application/json", response.toString());
			}
		}
		else if ("/userinfo".equals(path))
		{
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String user = authorization != null && authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
			if (user == null)
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
				answer(exchange, 401, "text/plain", "invalid token");
			}
			else
			{
				answer(exchange, 200, "text/plain", user);
			}
		}
		else
		{
			answer(exchange, 404, "text/plain", "not found");
		}
	}
}
