package org.dmfs.android.davpush.subscription;

import java.io.IOException;

import org.dmfs.r.a.a_2;

final class TransportSelectionSerializer extends a_2
{

    @Override
    public final void a(org.dmfs.r.a_2 key, Object object, org.dmfs.r.c.g writer, org.dmfs.r.c.a context)
            throws IOException, org.dmfs.r.c.b
    {
        TransportSelection data = (TransportSelection) object;
        writer.a(DavPushXml.TRANSPORT_URI, data.transportUri, context);
        // transportName is written as the client-data element, after transport-uri.
        writer.a(DavPushXml.CLIENT_DATA, data.transportName, context);
    }
}
