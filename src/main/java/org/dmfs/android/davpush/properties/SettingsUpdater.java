/*
 * Builds a SubscriptionSettings from a transport element. reset supplies the target object, either
 * by recycling a previous one to its defaults or by creating a new one. merge then copies each
 * recognized child value into that object.
 */
package org.dmfs.android.davpush.properties;

import java.net.URI;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;

final class SettingsUpdater extends AbstractBuilder
{

    @Override
    public final Object merge(Object object, DataKey key, Object value, ParserContext context)
    {
        SubscriptionSettings target = (SubscriptionSettings) object;
        // Keys are compared by identity, so only the PushProperties constants match. Any other
        // child is ignored, and the target is returned unchanged.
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
            target.refreshInterval = (Integer) value;
        }

        return target;
    }


    @Override
    public final Object reset(DataKey key, Object previous, ParserContext context)
    {
        SubscriptionSettings previousValue = (SubscriptionSettings) previous;
        if (previousValue != null)
        {
            previousValue.recycle();
        }
        else
        {
            previousValue = new SubscriptionSettings();
        }

        return previousValue;
    }
}
