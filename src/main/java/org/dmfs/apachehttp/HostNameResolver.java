package org.dmfs.apachehttp;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.DnsResolver;

/**
 * Resolves host names to addresses that keep the name of the URL, so TLS checks and SNI use that name and not a reverse lookup of the address.
 */
public final class HostNameResolver implements DnsResolver
{
	@Override
	public InetAddress[] resolve(String host) throws UnknownHostException
	{
		InetAddress[] addresses = InetAddress.getAllByName(host);
		for (int i = 0; i < addresses.length; ++i)
		{
			addresses[i] = InetAddress.getByAddress(host, addresses[i].getAddress());
		}
		return addresses;
	}
}
