package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.e.a_2;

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
            org.dmfs.r.c.a context = new org.dmfs.r.c.a(DavPushXml.NAMESPACES);
            org.dmfs.r.c.c writer = new org.dmfs.r.c.c();
            writer.a(context, output, CONTENT_TYPE.a());
            writer.a(context, DavPushXml.SUBSCRIBE, request);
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
        catch (org.dmfs.r.c.b e)
        {
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
    }

}
