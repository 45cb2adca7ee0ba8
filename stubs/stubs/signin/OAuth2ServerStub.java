package stubs.signin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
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
 * for one hour, with the requested scope. GET /userinfo answers the user name of a valid "Authorization: Bearer" token. Given a backend (a DAV
 * server and its users' passwords), it stands in front of it like the provider's DAV service: every other request with a valid Bearer token is
 * forwarded to the backend with the token's user and password, anything else is answered 401.
 */
public final class OAuth2ServerStub extends StubServer
{
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private final String backend;
	private final Map<String, String> passwords;


	public OAuth2ServerStub() throws IOException
	{
		this(null, null);
	}


	/**
	 * @param backend
	 *            the base URL of the DAV server behind this service, e.g. "http://127.0.0.1:5232".
	 * @param passwords
	 *            the backend passwords of the users who sign in here.
	 */
	public OAuth2ServerStub(String backend, Map<String, String> passwords) throws IOException
	{
		super();
		this.backend = backend;
		this.passwords = passwords;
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
		else
		{
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String user = authorization != null && authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
			if (user == null)
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
				answer(exchange, 401, "text/plain", "invalid token");
			}
			else if ("/userinfo".equals(path))
			{
				answer(exchange, 200, "text/plain", user);
			}
			else if (backend == null)
			{
				answer(exchange, 404, "text/plain", "not found");
			}
			else
			{
				forward(exchange, user);
			}
		}
	}


	private void forward(HttpExchange exchange, String user) throws IOException
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend + exchange.getRequestURI().getRawPath()
			+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())));
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
		{
			String name = header.getKey();
			if (!name.equalsIgnoreCase("Authorization") && !name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection")
				&& !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Expect") && !name.equalsIgnoreCase("Upgrade"))
			{
				for (String value : header.getValue())
				{
					request.header(name, value);
				}
			}
		}
		request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + passwords.get(user)).getBytes("UTF-8")));
		byte[] body = exchange.getRequestBody().readAllBytes();
		request.method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
		HttpResponse<byte[]> response;
		try
		{
			response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		for (Map.Entry<String, List<String>> header : response.headers().map().entrySet())
		{
			if (!header.getKey().equalsIgnoreCase("Content-Length") && !header.getKey().equalsIgnoreCase("Transfer-Encoding")
				&& !header.getKey().equalsIgnoreCase(":status"))
			{
				exchange.getResponseHeaders().put(header.getKey(), header.getValue());
			}
		}
		byte[] content = response.body();
		exchange.sendResponseHeaders(response.statusCode(), content.length == 0 ? -1 : content.length);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}
}
