/*
 * Declares the DAV-Push XML elements used to write subscribe requests and to read subscription
 * errors. Every key is registered with the shared NAMESPACES context. SubscribeRequestBody
 * serializes with that context and SubscribeResponseParser parses with it, so both know these
 * elements.
 */
package org.dmfs.android.davpush.subscription;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.SetBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;

/**
 * DAV-Push XML namespaces and properties.
 * 
 */
public final class DavPushXml
{
    public final static XmlContext NAMESPACES = new XmlContext();

    static final DataKey CLIENT_DATA = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "client-data"), StringObjectBuilder.INSTANCE, NAMESPACES);

    static final DataKey EXPIRES = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "expires"), StringObjectBuilder.INSTANCE, NAMESPACES);

    static final DataKey TOPIC = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "topic"), StringObjectBuilder.INSTANCE, NAMESPACES);

    static final DataKey TRANSPORT_URI = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriObjectBuilder.INSTANCE, NAMESPACES);

    /**
     * invalid-topics collects its topic children into a set.
     */
    static final DataKey INVALID_TOPICS = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "invalid-topics"), new SetBuilder(TOPIC),
            NAMESPACES);

    /**
     * selected-transport is written by TransportSelectionSerializer, and subscribe is written by
     * SubscribeRequestSerializer.
     */
    static final DataKey SELECTED_TRANSPORT = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "selected-transport"),
            TransportSelection.SERIALIZER, NAMESPACES);

    public static final DataKey SUBSCRIBE = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "subscribe"), SubscribeRequest.SERIALIZER,
            NAMESPACES);

    /**
     * subscription-error combines all of its invalid-topics sets through InvalidTopicsMerger.
     */
    public static final DataKey SUBSCRIPTION_ERROR = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "subscription-error"),
            new InvalidTopicsMerger(), NAMESPACES);

}
