/*
 * Runs a request of the library's own HTTP abstraction on an Apache client. execute builds an
 * Apache request from the verb, URI, headers and body of the ClientRequest and sends it. It then
 * hands the status and body to the request's handleResponse and returns that result. Afterwards
 * the response body is consumed, whether handling returns or throws, which releases the connection
 * for reuse.
 */
package org.dmfs.apachehttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.dmfs.httpclient.ClientRequest;
import org.dmfs.httpclient.ContentType;
import org.dmfs.httpclient.ExecutionOptions;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.exceptions.InvalidResponseException;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

/**
 * An {@link HttpRequestExecutor} on an Apache {@link HttpClient}.
 */
public class HttpClientWrapper implements HttpRequestExecutor
{
	private final HttpClient client;


	public HttpClientWrapper(HttpClient client)
	{
		this.client = client;
	}


	/**
	 * The Apache client, to set it up (e.g. its credentials).
	 */
	public HttpClient getHttpClient()
	{
		return client;
	}


	/**
	 * Lets the client follow redirects for every method, or none.
	 */
	public void setFollowRedirects(boolean follow)
	{
		// Only an AbstractHttpClient has a redirect strategy to set; for any other client this
		// call does nothing.
		if (client instanceof AbstractHttpClient)
		{
			((AbstractHttpClient) client).setRedirectStrategy(follow ? new LaxRedirectStrategy() : new RedirectStrategy()
			{
				// Answers no for every response, so 3xx responses reach the caller's handler
				// unchanged.
				@Override
				public boolean isRedirected(org.apache.http.HttpRequest request, org.apache.http.HttpResponse response, HttpContext context)
				{
					return false;
				}


				@Override
				public HttpUriRequest getRedirect(org.apache.http.HttpRequest request, org.apache.http.HttpResponse response, HttpContext context)
				{
					return null;
				}
			});
		}
	}


	@Override
	public Object execute(URI uri, final ClientRequest request, ExecutionOptions options) throws IOException, ProtocolError, ProtocolException,
		InvalidResponseException, UnexpectedStatusException
	{
		// An entity-enclosing base lets any verb carry a body. getMethod returns the verb of the
		// request's method instead of a fixed one.
		final HttpEntityEnclosingRequestBase apacheRequest = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return request.method().verb;
			}
		};
		apacheRequest.setURI(uri);
		request.updateRequest(new HttpRequest()
		{
			@Override
			public void setHeader(String name, String value)
			{
				apacheRequest.setHeader(name, value);
			}
		});
		// A request without an entity is sent with no body and no content type.
		final RequestEntity entity = request.requestEntity();
		if (entity != null)
		{
			AbstractHttpEntity apacheEntity = new AbstractHttpEntity()
			{
				@Override
				public boolean isRepeatable()
				{
					// Declared repeatable, so the client may call writeTo again to resend the
					// body, for example after an authentication challenge.
					return true;
				}


				@Override
				public long getContentLength()
				{
					return entity.contentLength();
				}


				@Override
				public InputStream getContent()
				{
					// The body is produced through writeTo, not read as a stream.
					throw new UnsupportedOperationException();
				}


				@Override
				public void writeTo(OutputStream out) throws IOException
				{
					entity.writeContent(out);
				}


				@Override
				public boolean isStreaming()
				{
					return false;
				}
			};
			apacheEntity.setContentType(entity.contentType().toString());
			apacheRequest.setEntity(apacheEntity);
		}
		final org.apache.http.HttpResponse response;
		try
		{
			// ClientProtocolException becomes a ProtocolError; other IOExceptions pass through
			// unchanged.
			response = client.execute(apacheRequest);
		}
		catch (ClientProtocolException e)
		{
			throw new ProtocolError("can't send request", e);
		}
		final HttpEntity body = response.getEntity();
		try
		{
			return request.handleResponse(new HttpResponse()
			{
				@Override
				public int status()
				{
					return response.getStatusLine().getStatusCode();
				}


				@Override
				public ResponseEntity responseEntity()
				{
					// A response without an entity gives a null response entity, and a missing
					// Content-Type header gives a null content type.
					return body == null ? null : new ResponseEntity()
					{
						@Override
						public ContentType contentType()
						{
							Header type = body.getContentType();
							return type == null ? null : ContentType.parse(type.getValue());
						}


						@Override
						public InputStream contentStream() throws IOException
						{
							return body.getContent();
						}
					};
				}
			});
		}
		finally
		{
			// Runs after handleResponse returns, so the handler has to read the stream before
			// then. Whatever it leaves unread is drained and closed here.
			EntityUtils.consumeQuietly(body);
		}
	}
}
