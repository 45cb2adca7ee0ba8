/*
 * Sends one request with an XML body through a shared Apache HttpClient and maps the response
 * status to a result or an exception. The method name and Depth header come from the XmlEntity.
 * Only a 207 answer, or in lenient mode a 200 with a body, is parsed by a
 * MultistatusHandlerFactory. Any other 2xx answer gives an empty MultistatusResponse. The lenient
 * flag is plain instance state that every execute call reads.
 */
package org.dmfs.httpclient;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.dmfs.davlib.MultistatusResponse;
import org.dmfs.http.MultistatusHandlerFactory;
import org.dmfs.http.entities.XmlEntity;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.httpclient.exceptions.ResourceNotFoundException;
import org.dmfs.httpclient.exceptions.UnauthorizedException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

/**
 * Sends DAV requests with an XML body through an Apache {@link HttpClient} and reads the multistatus answer.
 */
public class RequestExecutor
{
	private final HttpClient client;
	private boolean lenient = false;


	public RequestExecutor(HttpClient client)
	{
		this.client = client;
	}


	/**
	 * In lenient mode a 200 answer with a body is read as a multistatus, too.
	 */
	public void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}


	/**
	 * Sends the entity's method with it to the URI.
	 * 
	 * @param handlerFactory
	 *            reads the multistatus, null for the default.
	 * @return the {@link MultistatusResponse}.
	 */
	public Object execute(URI uri, final XmlEntity entity, MultistatusHandlerFactory handlerFactory) throws IOException, ProtocolError, ProtocolException,
		UnexpectedStatusException
	{
		// An anonymous subclass lets any method name taken from the entity, including ones the
		// library has no request class for, be sent with a body.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return entity.method;
			}
		};
		request.setURI(uri);
		if (entity.depth != null)
		{
			request.setHeader("Depth", entity.depth.value);
		}
		request.setEntity(entity);
		HttpResponse response;
		try
		{
			response = client.execute(request);
		}
		catch (org.apache.http.client.ClientProtocolException e)
		{
			// Apache protocol failures while sending become a ProtocolError; other IOExceptions
			// pass through unchanged.
			throw new ProtocolError("can't send " + entity.method, e);
		}
		HttpEntity body = response.getEntity();
		try
		{
			int status = response.getStatusLine().getStatusCode();
			String message = entity.method + " " + uri + ": " + response.getStatusLine();
			// Checks run in order: 401, 404 and any 3xx throw before the body is looked at, and a
			// status matching no branch ends in UnexpectedStatusException.
			if (status == HttpStatus.SC_UNAUTHORIZED)
			{
				throw new UnauthorizedException(message);
			}
			if (status == HttpStatus.SC_NOT_FOUND)
			{
				throw new ResourceNotFoundException(message);
			}
			if (status >= 300 && status < 400)
			{
				throw new RedirectionException(status, message);
			}
			// && binds tighter than ||, so lenient only adds a 200 with a body; a 207 is always
			// parsed.
			if (status == HttpStatus.SC_MULTI_STATUS || lenient && status == HttpStatus.SC_OK && body != null)
			{
				ContentType contentType = ContentType.get(body);
				// A missing Content-Type or charset gives null, so the handler decides the
				// charset.
				String charset = contentType == null || contentType.getCharset() == null ? null : contentType.getCharset().name();
				try
				{
					return (handlerFactory == null ? MultistatusHandlerFactory.create() : handlerFactory).handle(body.getContent(), charset, uri);
				}
				catch (IOException e)
				{
					// Read or parse failures, including those from getContent, become a
					// ProtocolException naming the request and status line.
					throw new ProtocolException("invalid multistatus of " + message, e);
				}
			}
			if (status >= 200 && status < 300)
			{
				return new MultistatusResponse();
			}
			throw new UnexpectedStatusException(status, message);
		}
		finally
		{
			// Runs on return and on every throw, so the body is consumed even when a status
			// exception leaves it unread; consume ignores a null entity.
			EntityUtils.consume(body);
		}
	}
}
