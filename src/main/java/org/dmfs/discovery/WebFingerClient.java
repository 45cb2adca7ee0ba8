package org.dmfs.discovery;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.ExecutionOptions;
import org.dmfs.httpclient.exceptions.InvalidResponseException;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.webfinger.WebFinger;
import org.dmfs.webfinger.WebFingerException;
import org.dmfs.webfinger.WebFingerLink;
import org.dmfs.webfinger.WebFingerRequestException;
import org.dmfs.webfinger.WebFingerResource;
import org.dmfs.webfinger.WebFingerResponseException;
import org.json.JSONObject;

/**
 * A client that discovers the ServiceDiscovery URL using web-finger.
 * 
 */
public final class WebFingerClient
{
	private final HttpRequestExecutor httpClient;


	public WebFingerClient(HttpRequestExecutor httpClient)
	{
		this.httpClient = httpClient;
	}


	/**
	 * Performs the actual ServiceDiscover.
	 * 
	 * Note: This method is synchron. All network operations are running in the calling thread.
	 * 
	 * @param query
	 *              A <code>URI</code> that identifies the domain or other entity that ServiceDiscover should discover. A <code>URI</code> without a scheme
	 *              is looked up as an <code>acct</code> URI.
	 * @return The discovered configuration entries as a <code>List</code> of <code>DiscoveryResponse</code>. Note that this may be null if no service
	 *         configuration was found for the given URI.
	 * 
	 * @throws IOException
	 *               if an I/O error occurs.
	 * @throws DiscoveryException
	 *               if something goes wrong in the process.
	 */
	public final List discover(URI query) throws IOException, URISyntaxException, ProtocolError, DiscoveryException
	{
		WebFinger webFinger = new WebFinger(httpClient);
		WebFingerResource lookupResult;
		try
		{
			// A query without a scheme is wrapped as an acct URI, with the whole query string as
			// its scheme-specific part.
			lookupResult = webFinger.lookup(query.getScheme() == null ? new URI("acct", query.toString(), null) : query, "service-configuration");
		}
		catch (WebFingerException e)
		{
			// All three webfinger failures are wrapped into DiscoveryException with the same
			// message.
			throw new DiscoveryException("webfinger request failed", e);
		}
		catch (WebFingerRequestException e)
		{
			throw new DiscoveryException("webfinger request failed", e);
		}
		catch (WebFingerResponseException e)
		{
			throw new DiscoveryException("webfinger request failed", e);
		}

		return parseServiceConfigurations(lookupResult);

	}


	private List parseServiceConfigurations(WebFingerResource retrievalResult) throws IOException, ProtocolError, DiscoveryException
	{
		// fetch all service configs
		List serviceConfigLinks = retrievalResult.getLinks("service-configuration");
		// With no service-configuration link the result is null, not an empty list, so callers
		// must check for null.
		if (serviceConfigLinks == null || serviceConfigLinks.size() == 0)
		{
			return null;
		}

		ArrayList discoveryResponses = new ArrayList(serviceConfigLinks.size());
		for (Object link : serviceConfigLinks)
		{
			WebFingerLink configLink = (WebFingerLink) link;
			String href = configLink.getHref();
			if (href == null)
			{
				// A link without href aborts discovery with an unchecked exception rather than
				// DiscoveryException.
				throw new IllegalArgumentException("webfinger response doesn't contain service configuration uri");
			}

			// The id is the lookup subject without its scheme, URL-encoded into the query string.
			String resultId = retrievalResult.getSubject().getSchemeSpecificPart().toString();
			StringBuilder configUri = new StringBuilder(href);
			// "?id=" is appended directly, so href is expected to carry no query of its own.
			configUri.append("?id=");
			// UTF-8 is always supported by the Java platform, so the empty catch is not reached.
			try
			{
				configUri.append(URLEncoder.encode(resultId, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{}
			DiscoveryResponse discoveryResponse;
			JSONObject jsonResult;
			try
			{
				// Links are fetched one after another on the calling thread. Any failure aborts
				// the remaining links and discards the responses already collected.
				jsonResult = (JSONObject) httpClient.execute(URI.create(configUri.toString()), new AcceptLanguageHeader(), ExecutionOptions.defaults());
				// A DiscoveryException thrown while parsing is itself a ProtocolException, so the
				// catch below wraps it again as "invalid response".
				discoveryResponse = new DiscoveryResponse(resultId, jsonResult);
			}
			catch (RedirectionException e)
			{
				throw new DiscoveryException("illegal redirection", e);
			}
			catch (ProtocolException e)
			{
				throw new DiscoveryException("invalid response", e);
			}
			catch (InvalidResponseException e)
			{
				throw new DiscoveryException("invalid response", e);
			}
			discoveryResponses.add(discoveryResponse);
		}
		return discoveryResponses;
	}
}
