package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;

/**
 * One HTTP exchange with a DAV server: what to send, and the status, headers, entity and multistatus responses that came back.
 */
public abstract class DavRequest
{
	private final String method;
	private final URI uri;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpEntity entity;
	private ResponseVisitor handler;
	protected final List<Property> properties = new ArrayList<Property>();

	private int statusCode;
	private String responseMessage;
	private Header[] responseHeaders = new Header[0];
	private HttpEntity responseEntity;
	private final List<PropertyResponse> responses = new ArrayList<PropertyResponse>();


	protected DavRequest(String method, URI uri)
	{
		this.method = method;
		this.uri = uri;
	}


	public final String getMethod()
	{
		return method;
	}


	public final URI getUri()
	{
		return uri;
	}


	public final void setHeader(String name, String value)
	{
		headers.put(name, value);
	}


	public final void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}


	public final void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}


	public final void setResponseHandler(ResponseVisitor handler)
	{
		this.handler = handler;
	}


	public final void addProperty(Property property)
	{
		properties.add(property);
	}


	/**
	 * Returns the request body; requests with an XML body build it here.
	 */
	protected HttpEntity createEntity()
	{
		return entity;
	}


	/**
	 * Builds the Apache request.
	 */
	public HttpUriRequest toHttpRequest()
	{
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return method;
			}
		};
		request.setURI(uri);
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			request.setHeader(header.getKey(), header.getValue());
		}
		request.setEntity(createEntity());
		return request;
	}


	/**
	 * Stores the response's status, headers and entity.
	 */
	public void setResponse(HttpResponse response)
	{
		statusCode = response.getStatusLine().getStatusCode();
		responseMessage = response.getStatusLine().getReasonPhrase();
		responseHeaders = response.getAllHeaders();
		responseEntity = response.getEntity();
	}


	/**
	 * Hands a multistatus response to the handler, or keeps it for {@link #getResponses()}.
	 */
	public boolean handleResponse(PropertyResponse response)
	{
		if (handler != null)
		{
			return handler.handleResponse(response);
		}
		responses.add(response);
		return true;
	}


	/**
	 * Takes the multistatus-level sync-token of the response.
	 */
	public void setResponseSyncToken(String token)
	{
	}


	public final int getStatusCode()
	{
		return statusCode;
	}


	public final String getResponseMessage()
	{
		return responseMessage;
	}


	public final List<Header> getHeaders(String name)
	{
		List<Header> result = new ArrayList<Header>();
		for (Header header : responseHeaders)
		{
			if (header.getName().equalsIgnoreCase(name))
			{
				result.add(header);
			}
		}
		return result;
	}


	/**
	 * The first value of a response header, or null.
	 */
	public final String getHeaderValue(String name)
	{
		List<Header> result = getHeaders(name);
		return result.isEmpty() ? null : result.get(0).getValue();
	}


	/**
	 * The ETag of the response with its quotes taken off; a weak ETag is left as it is.
	 */
	public final String getEtag()
	{
		String etag = getHeaderValue("ETag");
		if (etag != null && etag.length() > 1 && etag.startsWith("\"") && etag.endsWith("\""))
		{
			return etag.substring(1, etag.length() - 1);
		}
		return etag;
	}


	public final String getLocation()
	{
		return getHeaderValue("Location");
	}


	public final HttpEntity getEntity()
	{
		return responseEntity;
	}


	public final InputStream getContentStream() throws IOException
	{
		return responseEntity == null ? null : responseEntity.getContent();
	}


	public final Iterator<PropertyResponse> getResponses()
	{
		return responses.iterator();
	}


	/**
	 * Frees the response entity.
	 */
	public final void release()
	{
		try
		{
			EntityUtils.consume(responseEntity);
		}
		catch (IOException e)
		{
			// nothing to free
		}
	}


	/**
	 * Writes the requested properties as a DAV:prop element.
	 */
	protected final void writeProp(StringBuilder out)
	{
		out.append("<D:prop>");
		for (Property p : properties)
		{
			out.append("<x:").append(p.getName()).append(" xmlns:x=\"").append(escape(p.getNamespace())).append("\"/>");
		}
		out.append("</D:prop>");
	}


	/**
	 * Makes a repeatable XML entity of the given document body.
	 */
	protected static HttpEntity xmlEntity(String body)
	{
		try
		{
			ByteArrayEntity result = new ByteArrayEntity(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes("UTF-8"));
			result.setContentType("application/xml; charset=utf-8");
			return result;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}


	protected static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	protected static List<String> tokens(List<Header> headers)
	{
		List<String> result = new ArrayList<String>();
		for (Header header : headers)
		{
			for (String token : Arrays.asList(header.getValue().split(",")))
			{
				result.add(token.trim());
			}
		}
		return result;
	}
}
