package org.dmfs.android.davpush.transporthandlers;

import android.content.Context;
import android.os.Bundle;

import java.net.URI;

import org.dmfs.android.davpush.SyncRequester;
import org.dmfs.android.davpush.config.AccountSubscription;
import org.dmfs.android.davpush.properties.SubscriptionSettings;

/**
 * A push transport: it registers the device with its push service and turns the messages of that service into sync requests.
 */
public interface TransportHandler
{
    /**
     * @return The URI of the transport this handler serves.
     */
    public URI getServerUri();


    /**
     * Requests a sync of each authority that subscribed to the topic of the given message.
     */
    public void dispatchMessage(AccountSubscription config, Bundle data, SyncRequester syncRequester);


    /**
     * Returns the client data to send with a subscription, or null if the current registration is still valid and nothing needs to be sent.
     *
     * @param subscriptionSettings
     *         The server's settings of this transport, may be null.
     * @param addResource
     *         Whether to return the client data even if the registration didn't change.
     */
    public String getRegistrationData(Context context, AccountSubscription config, SubscriptionSettings subscriptionSettings, boolean addResource);


    /**
     * @return Whether this transport can be used on this device.
     */
    public boolean isAvailable(Context context);
}
