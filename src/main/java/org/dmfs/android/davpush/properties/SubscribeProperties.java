/*
 * Defines the keys read from a collection's WebDAV-Push properties. The subscribe URL is taken
 * from its href child. The supported transport set becomes a map from each transport's URI, given
 * by UriExtractor, to its SubscriptionSettings.
 */
package org.dmfs.android.davpush.properties;

import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildValueBuilder;
import org.dmfs.xml.builder.KeyedMapBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of WebDAV-Push properties.
 */
public final class SubscribeProperties
{

    public final static DataKey SUBSCRIBE_URL = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "subscribe-URL"), new ChildValueBuilder(WebDavProperties.HREF));

    public final static DataKey TOPIC = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "topic"), StringObjectBuilder.INSTANCE);

    public final static DataKey SUPPORTED_TRANSPORT_SET = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "supported-transport-set"),
        new KeyedMapBuilder(new UriExtractor(), PushProperties.TRANSPORT));
}
