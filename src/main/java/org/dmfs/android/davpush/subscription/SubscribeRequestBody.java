/*
 * Supplies the XML body of a subscribe request. writeContent serializes the SubscribeRequest as
 * the DAV-Push subscribe element, using the shared NAMESPACES context and the UTF-8 charset of
 * CONTENT_TYPE. Serializer failures, both runtime and checked, are rethrown with their cause as
 * the IOException that writeContent declares.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.httpclient.ContentType;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.xmlobjects.serializer.ObjectSerializer;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

public final class SubscribeRequestBody implements RequestEntity
{
    /**
     * SubscribeRequestHandler also uses this to check the media type of a 403 response.
     */
    static final ContentType CONTENT_TYPE = new ContentType("application/xml", ContentType.charsetParameter("utf-8"));

    private final SubscribeRequest request;


    public SubscribeRequestBody(SubscribeRequest request)
    {
        this.request = request;
    }


    @Override
    public long contentLength()
    {
        // chunked mode
        return -1;
    }


    @Override
    public ContentType contentType()
    {
        return CONTENT_TYPE;
    }


    @Override
    public void writeContent(OutputStream output) throws IOException
    {
        try
        {

            SerializerContext context = new SerializerContext(DavPushXml.NAMESPACES);
            ObjectSerializer writer = new ObjectSerializer();
            writer.setOutput(context, output, CONTENT_TYPE.charset());
            writer.serialize(context, DavPushXml.SUBSCRIBE, request);
        }
        catch (IllegalArgumentException e)
        {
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
