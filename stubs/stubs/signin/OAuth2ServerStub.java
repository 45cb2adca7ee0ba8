package stubs.signin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dmfs.oauth2.UriParameters;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;


/**
 * Stand-in for an OAuth2 sign-in service. GET /authorize is the sign-in page: the parameter "login" stands for the user who signs in there, it
 * redirects to redirect_uri with a code (or error=access_denied without a user). POST /token grants a refresh token and an access token for a
 * code (grant_type=authorization_code), and access tokens for the refresh tokens it issued (grant_type=refresh_token); access tokens are valid
 * for one hour, with the requested scope. GET /userinfo answers the user name of a valid "Authorization: Bearer" token.
 */
public final class OAuth2ServerStub extends StubServer
{
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();


	public OAuth2ServerStub() throws IOException
	{
		super();
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if ("/authorize".equals(path))
		{
			UriParameters query = new UriParameters(exchange.getRequestURI().getRawQuery());
			String code = "code-" + UUID.randomUUID();
			if (query.get("login") != null)
			{
				codes.put(code, query.get("login"));
			}
			exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + (query.get("login") == null ? "?error=access_denied" : "?code=" + code));
			answer(exchange, 302, "text/plain", "");
		}
		else if ("/token".equals(path) && "POST".equals(exchange.getRequestMethod()))
		{
			UriParameters form = new UriParameters(body(exchange));
			String grant = form.get("grant_type");
			String user = "authorization_code".equals(grant) && form.get("code") != null ? codes.remove(form.get("code")) : "refresh_token"
				.equals(grant) && form.get("refresh_token") != null ? refreshTokens.get(form.get("refresh_token")) : null;
			if (form.get("client_id") == null)
			{
				answer(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
			}
			else if (!"refresh_token".equals(grant) && !"authorization_code".equals(grant))
			{
				answer(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
			}
			else if (user == null)
			{
				answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"unknown code or refresh token\"}");
			}
			else
			{
				String accessToken = "at-" + UUID.randomUUID();
				accessTokens.put(accessToken, user);
				JSONObject response = new JSONObject();
				try
				{
					response.put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600).put("scope", form.get("scope"));
					if ("authorization_code".equals(grant))
					{
						String refreshToken = "rt-" + UUID.randomUUID();
						refreshTokens.put(refreshToken, user);
						response.put("refresh_token", refreshToken);
					}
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
