/*
 * Holds the data a subscribe request sends: the selected transport, the topics and the expiry
 * value. SubscribeRequestSerializer reads these fields directly through package access.
 */
package org.dmfs.android.davpush.subscription;

import java.util.Set;

import org.dmfs.xml.builder.ObjectBuilder;

/**
 * Data storage for a subscribe-request.
 * 
 */
public final class SubscribeRequest
{
    final static ObjectBuilder SERIALIZER = new SubscribeRequestSerializer();

    TransportSelection transport;

    Set<String> topics;

    long expires;


    public SubscribeRequest(TransportSelection selectedTransport, Set<String> topics, long expires)
    {
        this.transport = selectedTransport;
        this.topics = topics;
        this.expires = expires;
    }
}
