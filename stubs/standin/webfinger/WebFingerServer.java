package standin.webfinger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;


/**
 * Stands in for a provider's WebFinger (RFC 7033) and service-configuration endpoints, which no local server offers: an https server on 127.0.0.1
 * at a free port. A lookup of an acct: resource links to /service-configuration on this server; that answers with one entry for each service given
 * to the constructor (e.g. caldav and the URL of a local Radicale).
 */
public final class WebFingerServer implements HttpHandler
{
	private final HttpsServer server;
	private final String provider;
	private final Map<String, String> services;


	/**
	 * @param sslContext
	 *            the server's TLS context, with its key and certificate.
	 * @param services
	 *            service name to service URL.
	 */
	public WebFingerServer(SSLContext sslContext, String provider, Map<String, String> services) throws IOException
	{
		this.provider = provider;
		this.services = services;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", this);
		server.start();
	}


	/**
	 * Returns "127.0.0.1:port".
	 */
	public String getAuthority()
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}


	public void stop()
	{
		server.stop(0);
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		try
		{
			if ("/.well-known/webfinger".equals(path) && query.containsKey("resource") && query.get("resource").startsWith("acct:"))
			{
				JSONObject link = new JSONObject().put("rel", "service-configuration").put("href",
					"https://" + exchange.getRequestHeaders().getFirst("Host") + "/service-configuration");
				answer(exchange, 200, "application/jrd+json", new JSONObject().put("subject", query.get("resource")).put("links", new JSONArray().put(link)));
			}
			else if ("/service-configuration".equals(path) && query.containsKey("id"))
			{
				JSONArray entries = new JSONArray();
				for (Map.Entry<String, String> service : services.entrySet())
				{
					entries.put(new JSONObject().put("name", service.getKey() + " of " + query.get("id")).put("service", service.getKey())
						.put("uri", service.getValue()).put("auth", new JSONArray().put("basic")));
				}
				answer(exchange, 200, "application/json", new JSONObject().put("provider", new JSONObject().put("name", provider)).put("entries", entries));
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}


	private static void answer(HttpExchange exchange, int status, String contentType, JSONObject body) throws IOException
	{
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
