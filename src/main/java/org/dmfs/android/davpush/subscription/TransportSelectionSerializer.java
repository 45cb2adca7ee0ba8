/*
 * Fills a selected-transport element from the TransportSelection passed as the object. A null
 * object would fail on the first field read.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

final class TransportSelectionSerializer extends AbstractBuilder
{

    @Override
    public final void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context)
            throws IOException, SerializerException
    {
        TransportSelection data = (TransportSelection) object;
        writer.writeElement(DavPushXml.TRANSPORT_URI, data.transportUri, context);
        // clientData is written as the client-data element, after transport-uri.
        writer.writeElement(DavPushXml.CLIENT_DATA, data.clientData, context);
    }
}
