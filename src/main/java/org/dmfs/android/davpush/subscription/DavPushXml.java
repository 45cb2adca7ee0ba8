package org.dmfs.android.davpush.subscription;

import org.dmfs.r.a.k;
import org.dmfs.r.a.m;
import org.dmfs.r.a_2;
import org.dmfs.r.c_2;

/**
 * DAV-Push XML namespaces and properties.
 * 
 */
public final class DavPushXml
{
    /**
     * Must stay first, because every key below is created with it and static fields initialize in
     * textual order.
     */
    public final static org.dmfs.r.d NAMESPACES = new org.dmfs.r.d();

    static final a_2 CLIENT_DATA = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "client-data"), k.a, NAMESPACES);

    static final a_2 EXPIRES = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "expires"), k.a, NAMESPACES);

    static final a_2 TOPIC = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "topic"), k.a, NAMESPACES);

    static final a_2 TRANSPORT_URI = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport-uri"), m.a, NAMESPACES);

    /**
     * Built from TOPIC, so it must stay below TOPIC or it would receive null.
     */
    static final a_2 INVALID_TOPICS = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "invalid-topics"), new org.dmfs.r.a.i(TOPIC),
            NAMESPACES);

    static final a_2 SELECTED_TRANSPORT = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "selected-transport"),
            TransportSelection.SERIALIZER, NAMESPACES);

    public static final a_2 SUBSCRIBE = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "subscribe"), SubscribeRequest.SERIALIZER,
            NAMESPACES);

    public static final a_2 SUBSCRIPTION_ERROR = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "subscription-error"),
            new InvalidTopicsMerger(), NAMESPACES);

}
