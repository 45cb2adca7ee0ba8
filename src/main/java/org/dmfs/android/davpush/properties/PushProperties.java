/*
 * Defines keys for WebDAV-Push properties in the urn:ietf:params:xml:ns:dav-push namespace, each
 * pairing an element name with the builder for its value. TRANSPORT uses
 * SubscriptionSettings.ACCESSOR, so the transport-uri, refresh-interval and transport-data
 * children merge into one SubscriptionSettings object.
 */
package org.dmfs.android.davpush.properties;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.IntegerObjectBuilder;
import org.dmfs.xml.builder.MapObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;

/**
 * Keys of WebDAV-Push properties.
 */
public final class PushProperties
{
    final static DataKey TRANSPORT = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "transport"), SubscriptionSettings.ACCESSOR);

    final static DataKey TRANSPORT_URI = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriObjectBuilder.INSTANCE);

    final static DataKey REFRESH_INTERVAL = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "refresh-interval"), IntegerObjectBuilder.INSTANCE);

    final static DataKey TRANSPORT_DATA = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "transport-data"), new MapObjectBuilder());
}
