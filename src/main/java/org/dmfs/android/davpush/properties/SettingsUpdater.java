package org.dmfs.android.davpush.properties;

import java.net.URI;
import java.util.Map;

import org.dmfs.r.a.a_2;

final class SettingsUpdater extends a_2
{

    @Override
    public final Object a(Object object, org.dmfs.r.a_2 key, Object value, org.dmfs.r.b.a callback)
    {
        SubscriptionSettings target = (SubscriptionSettings) object;
        // Keys are compared by identity. Unknown keys leave the target unchanged.
        if (key == PushProperties.TRANSPORT_URI)
        {
            target.transportUri = (URI) value;
        }
        else if (key == PushProperties.TRANSPORT_DATA)
        {
            target.properties = (Map<String, Object>) value;
        }
        else if (key == PushProperties.REFRESH_INTERVAL)
        {
            // A null value here fails on unboxing.
            target.refreshInterval = (Integer) value;
        }

        return target;
    }


    @Override
    public final Object a(org.dmfs.r.a_2 key, Object previous, org.dmfs.r.b.a callback)
    {
        SubscriptionSettings previousValue = (SubscriptionSettings) previous;
        // Reuses and resets an earlier instance, so no value carries over from a previous parse.
        if (previousValue != null)
        {
            previousValue.c();
        }
        else
        {
            previousValue = new SubscriptionSettings();
        }

        return previousValue;
    }
}
