/*
 * Supplies the transport URI of a SubscriptionSettings as its key in the supported transport map.
 */
package org.dmfs.android.davpush.properties;

import org.dmfs.xml.builder.Extractor;

final class UriExtractor implements Extractor
{

    @Override
    public final Object extract(final Object settings)
    {
        return ((SubscriptionSettings) settings).getTransportUri();
    }
}
