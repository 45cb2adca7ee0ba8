package org.dmfs.android.davpush.properties;

import java.net.URI;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xmlobjects.pull.Recyclable;

/**
 * The settings of a single push transport.
 */
public final class SubscriptionSettings implements Recyclable
{
    public final static ObjectBuilder ACCESSOR = new SettingsUpdater();

    /**
     * The default refresh interval in seconds, see {@link #getRefreshIntervalMillis()}.
     */
    private final static int DEFAULT_REFRESH_INTERVAL = 14 * 24 * 60 * 60;

    /**
     * The default transport. See {@link #getTransportUri()}.
     */
    public final static URI DEFAULT_TRANSPORT = URI.create("http://push-vendor.example/any-transport");

    /**
     * The transport uri.
     */
    URI transportUri = DEFAULT_TRANSPORT;

    /**
     * The server requested refresh interval in seconds.
     */
    int refreshInterval = DEFAULT_REFRESH_INTERVAL;

    /**
     * Any transport specific properties provided by the server.
     */
    Map<String, Object> properties;


    /**
     * @return The property under the given key, or null if it is not defined.
     */
    public final Object getProperty(DataKey key)
    {
        // Null when no transport data has been set.
        return properties == null ? null : properties.get(key);
    }


    /**
     * @return The transport URI.
     */
    public final URI getTransportUri()
    {
        return transportUri;
    }


    /**
     * @return The requested refresh interval in milliseconds.
     */
    public final long getRefreshIntervalMillis()
    {
        // Default: 1209600 s * 1000 = 1209600000 ms.
        return refreshInterval * 1000L;
    }


    @Override
    public final void recycle()
    {
        // Resets every field to its default, so an instance can be reused for the next parsed
        // value.
        transportUri = DEFAULT_TRANSPORT;
        refreshInterval = DEFAULT_REFRESH_INTERVAL;
        if (properties != null)
        {
            // The map is emptied in place, and the instance assigned by the updater is kept.
            properties.clear();
        }
    }

}
