package org.dmfs.android.davpush.properties;

import org.dmfs.dav.i.q;
import org.dmfs.r.a.k;
import org.dmfs.r.a.l;
import org.dmfs.r.a_2;
import org.dmfs.r.c_2;

/**
 * Keys of WebDAV-Push properties.
 */
public final class SubscribeProperties
{

    public final static a_2 SUBSCRIBE_URL = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "subscribe-URL"), new l(q.j));

    public final static a_2 TOPIC = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "topic"), k.a);

    /**
     * UriExtractor casts each value to SubscriptionSettings, which is the type the TRANSPORT key's
     * accessor returns.
     */
    public final static a_2 SUPPORTED_TRANSPORT_SET = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "supported-transport-set"),
        new org.dmfs.r.a.f(new UriExtractor(), PushProperties.TRANSPORT));
}
