package org.dmfs.android.autodiscovery;

import java.net.InetAddress;

/**
 * Receives the results of HostLookupTask. A null address means the host did not resolve.
 */
public interface NameListener
{
	public void onHostResolved(String hostname, InetAddress result);
}
