package org.dmfs.android.asd.handlers;

import org.dmfs.android.autodiscovery.Account2;

/**
 * Receives discovery results; onProviderFound may fire several times for one account.
 */
public interface DiscoveryListener
{
	/**
	 * A provider for the account was found.
	 */
	public void onProviderFound(Account2 account, Provider provider);


	public void onDiscoveryFinished(Account2 account);
}
