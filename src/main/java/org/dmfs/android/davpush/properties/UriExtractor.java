package org.dmfs.android.davpush.properties;

import org.dmfs.r.a.g;

/**
 * Maps a SubscriptionSettings to its transport URI. Any other type throws ClassCastException.
 */
final class UriExtractor implements g
{

    @Override
    public final Object a(final Object sourceInternal)
    {
        return ((SubscriptionSettings) sourceInternal).getTransportUri();
    }
}
