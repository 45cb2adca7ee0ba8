/*
 * Writes the children of a subscribe element in a fixed order. First comes one topic element per
 * topic, or none if topics is null. Then come the selected transport and the expiry, formatted by
 * Iso8601Formatter.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;

import org.dmfs.android.davpush.Iso8601Formatter;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

final class SubscribeRequestSerializer extends AbstractBuilder
{

    @Override
    public final void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context)
            throws IOException, SerializerException
    {
        SubscribeRequest data = (SubscribeRequest) object;

        if (data.topics != null)
        {
            for (String topic : data.topics)
            {
                writer.writeElement(DavPushXml.TOPIC, topic, context);
            }
        }

        // The content of selected-transport comes from TransportSelectionSerializer.
        writer.writeElement(DavPushXml.SELECTED_TRANSPORT, data.transport, context);
        writer.writeElement(DavPushXml.EXPIRES, Iso8601Formatter.format(data.expires), context);
    }
}
