/*
 * Binds in its constructor to the service for the org.dmfs.intent.PUSH_SUBSCRIBE action within the
 * own package. ClientConnection later fills in service and bound. Callers should call load before
 * the forwarding methods, which do nothing or return null while no service is connected, and call
 * unbind when finished.
 */
package org.dmfs.android.davpush.properties;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.authenticator.AuthenticatorFactory;

/**
 * A push client.
 *
 */
public final class PushClient
{
    private final Context context;
    private final Account account;
    private final String authority;

    /**
     * Refresh interval in seconds, passed to subscribe. It starts at 7 days, which is 604800 s.
     */
    private int refreshInterval;

    /**
     * Set by ClientConnection when the connection arrives.
     */
    boolean bound;
    private boolean bindRequested;
    PushService service;

    private final ServiceConnection connection = new ClientConnection(this);


    public PushClient(Context context, Account account, String authority)
    {
        this.context = context;
        this.account = account;
        this.authority = authority;
        refreshInterval = 7 * 24 * 60 * 60;

        Intent pushSubscriptionIntent = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE");
        pushSubscriptionIntent.setPackage(context.getPackageName());
        // bindService returns false if no matching service could be bound. In that case load
        // returns at once and unbind has nothing to release.
        bindRequested = context.bindService(pushSubscriptionIntent, connection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Waits (at most two seconds) until the push service is connected, so that the calls that follow reach it.
     */
    public final void load() throws InterruptedException
    {
        // The loop stops as soon as bound is set, after 20 sleeps of 100 ms, or immediately if no
        // binding was requested.
        for (int i = 0; i < 20 && bindRequested && !bound; ++i)
        {
            Thread.sleep(100);
        }
    }


    public final String getRegistrationId(Account account)
    {
        return service == null ? null : service.getRegistrationId(account);
    }


    public final void resetRefreshInterval()
    {
        // max(604800, 3600) is always 604800 s, which is the same 7-day starting value.
        refreshInterval = Math.max(7 * 24 * 60 * 60, 60 * 60);
    }


    public final void subscribe(String topic, String secret)
    {
        if (service != null)
        {
            service.subscribe(account, authority, topic, secret, refreshInterval);
        }
    }


    public final void subscribeWithTrust(Map transports, URI subscribeUrl, KeyStore keyStore, X509HostnameVerifier verifier, org.dmfs.android.authenticator.secrets.AuthToken authToken)
    {
        if (service != null)
        {
            // the service authenticates with the account's session of the token
            service.subscribeWithTrust(account, authority, transports, subscribeUrl, keyStore, verifier, AuthenticatorFactory
                .getInstance(context, AccountManager.get(context).getUserData(account, "authtoken_type")).sessionFromToken(authToken).getHttpAuthenticator(context));
        }
    }


    public final void unbind()
    {
        // Releases the binding requested in the constructor, also before its connection arrived.
        if (bindRequested)
        {
            context.unbindService(connection);
            bindRequested = false;
            bound = false;
            service = null;
        }
    }
}
