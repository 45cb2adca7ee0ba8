package org.dmfs.android.davpush.properties;

import android.accounts.Account;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;

/**
 * Interface of the bound push subscription service.
 */
public interface PushService
{
    /**
     * @param account
     *         The {@link Account} to use.
     *
     * @return The current registration-id for the given account.
     */
    public String getRegistrationId(Account account);


    /**
     * Subscribes the given account, renewing the subscription after the given refresh interval in seconds.
     */
    public void subscribe(Account account, String authority, String topic, String secret, int refreshInterval);


    /**
     * Subscribes the given account using the given properties, trust settings and callback.
     */
    public boolean subscribeWithTrust(Account account, String authority, Map<URI, SubscriptionSettings> transports, URI subscribeUrl, KeyStore keyStore, X509HostnameVerifier verifier, AuthenticationDelegate authenticationDelegate);
}
