package org.dmfs.android.autodiscovery;

/**
 * Implemented by the host of PasswordFragment, which hands it the account to discover.
 */
public interface AccountCallbacks
{
	public void startDiscovery(PendingAccount account);
}
