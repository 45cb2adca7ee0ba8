package com.dorrinia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URI;
import java.util.List;

import org.dmfs.android.davpush.PushRegistry;
import org.dmfs.android.davpush.SyncRequester;
import org.dmfs.android.davpush.config.ConfigKeys;
import org.dmfs.android.davpush.config.AccountSubscription;
import org.dmfs.android.davpush.config.PushHandlerConfig;
import org.dmfs.android.davpush.gcm.GcmRegistry;
import org.dmfs.android.davpush.properties.SubscriptionSettings;
import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransportHandler that registers with a sender id and stores that sender id along with the registration id.
 * 
 */
public class DorriniaGatewayHandler implements TransportHandler
{
	/**
	 * The key of the stored registration id.
	 */
	public final static DataKey regIdKey = DataKey.create(QualifiedName.get("com.dorrinia.android", "regid"), StringObjectBuilder.INSTANCE, ConfigKeys.ENCRYPTED);

	/**
     * The key of the sender id in the subscription settings.
     */
    public final static DataKey senderIdKey = DataKey.create(QualifiedName.get("dorrinia", "sender-id"), StringObjectBuilder.INSTANCE);

    /**
     * The key of the sender id that was used for the last registration.
     */
    public final static DataKey storedSenderIdKey = DataKey.create(QualifiedName.get("dorrinia", "sender-id"), StringObjectBuilder.INSTANCE, ConfigKeys.ENCRYPTED);

    /**
     * Handler settings. The AccountSubscription parameters of dispatchMessage and getRegistrationData are
     * also named config and hide this field, so it is reached as this.config.
     */
    private final PushHandlerConfig.Handler config;

    public DorriniaGatewayHandler(PushHandlerConfig.Handler config)
    {
        this.config = config;

    }

    @Override
    public final URI getServerUri()
    {
        return config.serverUri;
    }

    @Override
    public final void dispatchMessage(AccountSubscription config, Bundle data, SyncRequester syncRequester)
    {
        // A message without a "from" value is not filtered. Only a sender that differs from the
        // stored sender id is dropped.
        String sender = data.getString("from");
        if (sender != null && !sender.equals(config.get(storedSenderIdKey)))
        {
            // message from another sender id, ignore it
            return;
        }

        // The topic string is used as the key into the push config, and the stored value must be a
        // List of sync provider names.
        @SuppressWarnings("unchecked")
		List<String> syncProviders = (List<String>) config.get(data.getString("topic"));
        for (String provider : syncProviders)
        {
            syncRequester.requestSync(config, provider);
        }
    }

    @Override
    public final String getRegistrationData(Context context, AccountSubscription config, SubscriptionSettings subscriptionSettings, boolean addResource)
    {
        GcmRegistry registry = GcmRegistry.getInstance(context);
        String senderId;
        if (subscriptionSettings != null)
        {
            senderId = (String) subscriptionSettings.getProperty(DorriniaGatewayHandler.senderIdKey);
        }
        else
        {
            senderId = this.config.defaultSenderId;
        }

        // check it we've registered with this senderid before
        String storedSenderId = (String) config.get(storedSenderIdKey);
        String clientIdJson;
        // Registration happens only when no sender id is stored or it differs. With the same
        // sender id, JSON is returned only when addResource is set, otherwise null.
        if (storedSenderId != null && TextUtils.equals(senderId, storedSenderId))
        {
            // same sender id, return the stored registration data only if requested
        	if(addResource)
        		clientIdJson = buildClientIdJson(config);
        	else
        		clientIdJson = null;
        }
        else
        {
            // different sender id. Unregister the old one
            if (storedSenderId != null)
            {
                // The old sender id is removed before the new one is added, so only the current
                // sender stays registered.
                registry.removeSenderId(storedSenderId);
            }
            registry.addSenderId(senderId);
            // store sender id for next check
            config.put(storedSenderIdKey, senderId);
            config.put(regIdKey, registry.getRegistrationId());
            clientIdJson = buildClientIdJson(config);
        }
        return clientIdJson;
    }

    @Override
    public final boolean isAvailable(Context context)
    {
        PushRegistry gcm = GcmRegistry.getInstance(context);
        // A missing registry counts as unavailable.
        return gcm == null ? false : gcm.isAvailable();
    }
	/**
	 * Builds {"clientid":"<regId>"}, for example {"clientid":"abc"} for regId "abc". org.json
	 * drops a key put with a null value, so a missing regId yields "{}".
	 */
	private static String buildClientIdJson(AccountSubscription config)
	{
		String regId = (String) config.get(regIdKey);
    	JSONObject clientid = new JSONObject();
        try
		{
			clientid.put("clientid", regId);
		}
        catch (JSONException e)
		{
			e.printStackTrace();
		}
    	return clientid.toString();
	}
}
