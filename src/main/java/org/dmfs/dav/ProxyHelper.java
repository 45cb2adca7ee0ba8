package org.dmfs.dav;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * Finds the HTTP proxy of the setup's connections.
 */
public final class ProxyHelper
{
	/**
	 * The proxy of the system (properties <code>http.proxyHost</code>, <code>http.proxyPort</code>), or <code>null</code> if there is none.
	 */
	public static HttpHost getSystemProxy(Context context)
	{
		String host = System.getProperty("http.proxyHost");
		if (TextUtils.isEmpty(host))
		{
			return null;
		}
		String port = System.getProperty("http.proxyPort");
		return new HttpHost(host, TextUtils.isEmpty(port) ? 8080 : Integer.parseInt(port));
	}


	/**
	 * The proxy given as <code>host:port</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not of that form.
	 */
	public static HttpHost getCustomProxy(Context context, String hostPort)
	{
		int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
		if (colon <= 0)
		{
			throw new IllegalArgumentException("not a proxy address: " + hostPort);
		}
		// a NumberFormatException is an IllegalArgumentException
		return new HttpHost(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}
}
