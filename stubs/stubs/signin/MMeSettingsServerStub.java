package stubs.signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;


/**
 * Stand-in for the MobileMe account-settings service. GET /setup with Basic credentials of a known user answers the account settings, a JSON
 * object with the user name and a fresh auth token; wrong credentials get 401. Any other path is a resource that takes only
 * "Authorization: x-mobileme-authtoken base64(user:token)" with an issued token and answers the user name.
 */
public final class MMeSettingsServerStub extends StubServer
{
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();


	public MMeSettingsServerStub() throws IOException
	{
		super();
	}


	public void addUser(String user, String password)
	{
		passwords.put(user, password);
	}


	/**
	 * Returns the URL of the account settings.
	 */
	public String getSettingsUrl()
	{
		return "http://" + getAuthority() + "/setup";
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String[] credentials = credentials(exchange.getRequestHeaders().getFirst("Authorization"), "Basic ");
		if ("/setup".equals(exchange.getRequestURI().getPath()))
		{
			if (credentials == null || !credentials[1].equals(passwords.get(credentials[0])))
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MobileMe\"");
				answer(exchange, 401, "text/plain", "unauthorized");
				return;
			}
			String token = "mme-" + UUID.randomUUID();
			tokens.put(credentials[0], token);
			answer(exchange, 200, "application/json", "{\"username\":\"" + credentials[0] + "\",\"password\":\"" + token + "\"}");
			return;
		}
		credentials = credentials(exchange.getRequestHeaders().getFirst("Authorization"), "x-mobileme-authtoken ");
		if (credentials == null || !credentials[1].equals(tokens.get(credentials[0])))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "x-mobileme-authtoken realm=\"MobileMe\"");
			answer(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		answer(exchange, 200, "text/plain", credentials[0]);
	}


	private static String[] credentials(String header, String scheme)
	{
		if (header == null || !header.startsWith(scheme))
		{
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(scheme.length()).trim()), StandardCharsets.UTF_8).split(":", 2);
		return credentials.length == 2 ? credentials : null;
	}
}
