package org.dmfs.android.davpush.properties;

import org.dmfs.r.a.m;
import org.dmfs.r.a_2;
import org.dmfs.r.c_2;

/**
 * Keys of WebDAV-Push properties.
 */
public final class PushProperties
{
    /**
     * The accessor of this key builds SubscriptionSettings. SettingsUpdater matches the three keys
     * below by reference, not by name.
     */
    final static a_2 TRANSPORT = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport"), SubscriptionSettings.ACCESSOR);

    final static a_2 TRANSPORT_URI = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport-uri"), m.a);

    final static a_2 REFRESH_INTERVAL = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "refresh-interval"), org.dmfs.r.a.d.a);

    final static a_2 TRANSPORT_DATA = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport-data"), new org.dmfs.r.a.b((byte) 0));
}
