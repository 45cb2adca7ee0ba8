package org.dmfs.android.lookup;

import java.net.InetAddress;

/**
 * Receives the result of a host name lookup.
 */
public interface HostLookupListener
{
	/**
	 * @param hostname
	 *            the host name that was looked up.
	 * @param address
	 *            its address, or <code>null</code> if it could not be resolved.
	 */
	public void onHostResolved(String hostname, InetAddress address);
}
