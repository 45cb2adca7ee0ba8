package org.dmfs.dav;

import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Sets the SNI host name of an {@link SSLSocket}.
 */
public final class SniConfigurator
{
	private SniConfigurator()
	{
	}


	public static void setHostName(String host, SSLSocket socket) throws Exception
	{
		if (host.matches("[0-9.]+") || host.contains(":"))
		{
			// SNI takes no IP addresses
			return;
		}
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
		socket.setSSLParameters(parameters);
	}
}
