/*
 * Pairs the chosen transport URI with client data. SERIALIZER writes both into a
 * selected-transport element.
 */
package org.dmfs.android.davpush.subscription;

import java.net.URI;

import org.dmfs.xml.builder.ObjectBuilder;

/**
 * Data storage for transport selection.
 * 
 */
public final class TransportSelection
{
    public final static ObjectBuilder SERIALIZER = new TransportSelectionSerializer();

    public final URI transportUri;

    public final String clientData;


    public TransportSelection(URI transportUri, String clientData)
    {
        this.transportUri = transportUri;
        this.clientData = clientData;
    }
}
