/*
 * Binder that onBind hands out. Each method passes its arguments to the method of the same name on
 * the service and returns that method's result, so binder callers work directly on the service's
 * in-memory subscriptions.
 */
package org.dmfs.android.davpush;

import android.accounts.Account;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.android.davpush.properties.SubscriptionSettings;

/**
 * The default binder for the {@link PushService}.
 */
final class PushBinder extends ServiceBinder
{
    /**
     * Used for every forwarded call. The superclass keeps its own reference to the same service.
     */
    final PushService pushService;


    /**
     * The service also goes to the base binder before it is stored here.
     */
    PushBinder(PushService pushService)
    {
        super(pushService);
        this.pushService = pushService;
    }


    @Override
    public final String getRegistrationId(Account account)
    {
        return pushService.getRegistrationId(account);
    }


    @Override
    public final void subscribe(Account account, String authority, String subscriptionUrl, String secret, int refresh)
    {
        pushService.subscribe(account, authority, subscriptionUrl, secret, refresh);
    }


    @Override
    public final boolean subscribeWithTrust(Account account, String authority, Map<URI, SubscriptionSettings> transports, URI subscribeUrl,
            KeyStore trustedKeyStore, X509HostnameVerifier hostnameVerifier, AuthenticationDelegate authenticationDelegate)
    {
        return pushService.subscribeWithTrust(account, authority, transports, subscribeUrl, trustedKeyStore, hostnameVerifier, authenticationDelegate);
    }

}
