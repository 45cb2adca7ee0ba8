package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.e.a_2;
import org.dmfs.xmlobjects.serializer.ObjectSerializer;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

public final class SubscribeRequestBody implements org.dmfs.e.i
{
    /**
     * Used both for the request body and to check the content type of 403 responses.
     */
    static final a_2 CONTENT_TYPE = new a_2("application/xml", a_2.b("utf-8"));

    private final SubscribeRequest request;


    public SubscribeRequestBody(SubscribeRequest request)
    {
        this.request = request;
    }


    @Override
    public long b()
    {
        // chunked mode
        return -1;
    }


    @Override
    public a_2 a()
    {
        return CONTENT_TYPE;
    }


    @Override
    public void a(OutputStream output) throws IOException
    {
        try
        {

            // A fresh context and writer are built per call, so no state carries over between
            // writes.
            SerializerContext context = new SerializerContext(DavPushXml.NAMESPACES);
            ObjectSerializer writer = new ObjectSerializer();
            writer.setOutput(context, output, CONTENT_TYPE.a());
            writer.serialize(context, DavPushXml.SUBSCRIBE, request);
        }
        catch (IllegalArgumentException e)
        {
            // Only IOException may leave this method, so serialization errors are wrapped.
            // initCause returns Throwable, hence the cast.
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
        catch (IllegalStateException e)
        {
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
        catch (SerializerException e)
        {
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
    }

}
