package org.dmfs.apachehttp;

import org.apache.http.client.HttpClient;

/**
 * The client of one traced run, e.g. one service discovery.
 */
public class TracerSession extends HttpClientWrapper
{
	public TracerSession(HttpClient client)
	{
		super(client);
	}


	/**
	 * Same as {@link #getHttpClient()}.
	 */
	public HttpClient getClient()
	{
		return getHttpClient();
	}
}
