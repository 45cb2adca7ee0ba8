package org.dmfs.android.asd.handlers;

import android.content.Context;

import org.dmfs.android.autodiscovery.PendingAccount;
import org.dmfs.httpclient.HttpRequestExecutor;

public interface DiscoveryHandler
{
	/**
	 * config is an XML resource id. HandlerFactory skips this call when no config is set.
	 */
	public void initialize(Context context, int config);


	/**
	 * Get the service name for the specific domain
	 *
	 * @param domain
	 *            the domain used for discovery
	 * @return service name
	 */
	public String getServiceName(String domain);


	/**
	 * Returns true if at least one provider was reported to the listener.
	 */
	public boolean discover(HttpRequestExecutor client, PendingAccount account, DiscoveryListener listener);
}
