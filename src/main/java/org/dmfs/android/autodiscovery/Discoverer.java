package org.dmfs.android.autodiscovery;

import android.accounts.AuthenticatorException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.AuthenticationException;

import org.dmfs.android.asd.handlers.DiscoveryListener;

/**
 * Implemented by DiscoveryService. Callers treat null from lookupService or getDomain as no match.
 */
public interface Discoverer
{
    /**
     * Get the name of the service associated with an account name.
     * 
     * @param accountname
     *            The account name to look-up
     * @return The name of the service
     */
    public String lookupService(String accountname);

    /**
     * Do a discovery.
     * 
     * @param account
     *            The account to perform a discovery for
     * @param listener
     *            The listener to notify when the discovery is either done or has a result
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void discover(PendingAccount account, DiscoveryListener listener) throws InterruptedException, TimeoutException, AuthenticatorException, IOException,
        AuthenticationException;

    /**
     * Get the domain associated with an account name.
     * 
     * @param accountName
     *            The account to get the domain from
     * @return the domain name
     */
    public String getDomain(String accountName);
}
