/*
 * Looks a resource up by WebFinger: it takes the host from the resource URI, builds the well-known
 * query URL with resource and rel URL-encoded, GETs it as JSON through the given executor and
 * wraps the object in a WebFingerResource. Failures are sorted by stage: a bad URL becomes
 * WebFingerException, a failed send or a refusing status becomes WebFingerRequestException, and an
 * unreadable answer becomes WebFingerResponseException.
 */
package org.dmfs.webfinger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.dmfs.httpclient.ExecutionOptions;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.InvalidResponseException;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.dmfs.rest.client.json.JsonRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks resources up by WebFinger (RFC 7033) at the host of the resource.
 */
public final class WebFinger
{
	private final HttpRequestExecutor client;


	public WebFinger(HttpRequestExecutor client)
	{
		this.client = client;
	}


	/**
	 * GETs https://host/.well-known/webfinger for the resource (for acct:user@host the host after the '@') and the link relation.
	 */
	public WebFingerResource lookup(URI resource, String rel) throws IOException, WebFingerException, WebFingerRequestException, WebFingerResponseException
	{
		String host = resource.getHost();
		if (host == null)
		{
			String part = resource.getSchemeSpecificPart();
			host = part.substring(part.lastIndexOf('@') + 1);
		}
		URI uri;
		try
		{
			// URI.create throws IllegalArgumentException when the derived host does not form a
			// valid URI, which is reported as an invalid resource.
			uri = URI.create("https://" + host + "/.well-known/webfinger?resource=" + URLEncoder.encode(resource.toString(), "UTF-8") + "&rel="
				+ URLEncoder.encode(rel, "UTF-8"));
		}
		catch (IllegalArgumentException e)
		{
			throw new WebFingerException("invalid resource " + resource, e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new WebFingerException("no UTF-8", e);
		}
		try
		{
			return new WebFingerResource((JSONObject) client.execute(uri, new JsonRequest(), ExecutionOptions.defaults()));
		}
		catch (ProtocolError e)
		{
			throw new WebFingerRequestException("can't send request", e);
		}
		catch (UnexpectedStatusException e)
		{
			throw new WebFingerRequestException("lookup failed with status " + e.getStatus(), e);
		}
		catch (ProtocolException e)
		{
			throw new WebFingerResponseException("invalid response", e);
		}
		catch (InvalidResponseException e)
		{
			throw new WebFingerResponseException("invalid response", e);
		}
		catch (JSONException e)
		{
			throw new WebFingerResponseException("invalid resource descriptor", e);
		}
	}
}
