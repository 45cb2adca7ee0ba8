package org.dmfs.android.davpush.subscription;

import java.io.IOException;

import org.dmfs.android.davpush.Iso8601Formatter;
import org.dmfs.r.a.a_2;

final class SubscribeRequestSerializer extends a_2
{

    @Override
    public final void a(org.dmfs.r.a_2 key, Object object, org.dmfs.r.c.g writer, org.dmfs.r.c.a context)
            throws IOException, org.dmfs.r.c.b
    {
        SubscribeRequest data = (SubscribeRequest) object;

        // Null topics write no topic elements. Each topic gets its own element.
        if (data.topics != null)
        {
            for (String topic : data.topics)
            {
                writer.a(DavPushXml.TOPIC, topic, context);
            }
        }

        // Output order is topics, then selected transport, then expires, following these calls.
        writer.a(DavPushXml.SELECTED_TRANSPORT, data.transport, context);
        writer.a(DavPushXml.EXPIRES, Iso8601Formatter.format(data.expires), context);
    }
}
