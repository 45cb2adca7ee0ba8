package stubs.signin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;


/**
 * Base of the sign-in stand-ins: an HTTP server on 127.0.0.1 at a free port.
 */
public abstract class StubServer implements HttpHandler
{
	private final HttpServer server;


	protected StubServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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


	protected static String body(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}


	protected static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
