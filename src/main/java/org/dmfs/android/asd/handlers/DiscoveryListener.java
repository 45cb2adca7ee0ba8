package org.dmfs.android.asd.handlers;

import org.dmfs.android.autodiscovery.PendingAccount;

/**
 * Receives discovery results; onProviderFound may fire several times for one account.
 */
public interface DiscoveryListener
{
	/**
	 * A provider for the account was found.
	 */
	public void onProviderFound(PendingAccount account, Provider provider);


	public void onDiscoveryFinished(PendingAccount account);
}
