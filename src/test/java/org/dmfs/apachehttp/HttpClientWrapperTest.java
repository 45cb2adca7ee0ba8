package org.dmfs.apachehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;

import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.davpush.subscription.SubscribeRequest;
import org.dmfs.android.davpush.subscription.SubscribeRequestHandler;
import org.dmfs.android.davpush.subscription.TransportSelection;
import org.dmfs.httpclient.ExecutionOptions;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.dmfs.httpclient.handlers.RequestAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;


/**
 * The push subscribe request through the request library: POST of the XML body, the answer picked by status.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientWrapperTest
{
	@Test
	public void subscribeRequestByStatus() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			boolean valid = "POST".equals(exchange.getRequestMethod()) && body.contains("topic-1")
				&& exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/xml");
			String path = exchange.getRequestURI().getPath();
			byte[] answer = "{\"error\":{\"invalid_topics\":[\"topic-1\"]}}".getBytes("UTF-8");
			int status = !valid ? 400 : path.equals("/ok") ? 200 : path.equals("/gone") ? 404 : 500;
			exchange.sendResponseHeaders(status, status == 404 ? answer.length : -1);
			if (status == 404)
			{
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(answer);
				}
			}
			exchange.close();
		});
		server.start();
		try
		{
			HttpClientWrapper client = new HttpClientWrapper(new DefaultHttpClient());
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			SubscribeRequest request = new SubscribeRequest(new TransportSelection(URI.create("http://push-vendor.example/any-transport"), "{}"),
				Collections.singleton("topic-1"), 0);

			assertNull(client.execute(URI.create(base + "/ok"), new RequestAdapter(new SubscribeRequestHandler(request)), ExecutionOptions.defaults()));
			assertEquals(Collections.singleton("topic-1"),
				client.execute(URI.create(base + "/gone"), new RequestAdapter(new SubscribeRequestHandler(request)), ExecutionOptions.defaults()));
			try
			{
				client.execute(URI.create(base + "/fail"), new RequestAdapter(new SubscribeRequestHandler(request)), ExecutionOptions.defaults());
				fail();
			}
			catch (UnexpectedStatusException e)
			{
				assertEquals(500, e.getStatus());
			}
		}
		finally
		{
			server.stop(0);
		}
	}
}
