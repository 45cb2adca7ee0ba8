/*
 * Keeps a map of pending operations keyed by DataKey and turns it into XML bytes and back, with
 * gzip compression as an option. parse replaces the map with the one the XML parser builds under
 * the given model. toBytes serializes the map under the pending-operations key. parse detects gzip
 * from the first two bytes, so it accepts both forms that toBytes writes. Parser and serializer
 * failures are rethrown as IOException with the original cause attached.
 */
package org.dmfs.android.authorityservices.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.XmlContext;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.dmfs.xmlobjects.serializer.ObjectSerializer;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds a map of all currently pending operations for a certain authority.
 *
 */
public final class PendingOperations
{

    /**
     * Shared by all instances and all parse calls.
     */
    private final static ParserContext parserContext = new ParserContext();
    private Map operations;


    public PendingOperations()
    {
        // Starts empty, and parse may later replace it with the map the parser builds.
        operations = new HashMap(10);
    }


    public final int size()
    {
        // Returns zero if parse stored a null map from the parser.
        if (operations == null)
        {
            return 0;
        }
        return operations.size();
    }


    public final Object getOperation(DataKey key)
    {
        return operations.get(key);
    }


    public final Object putOperation(DataKey key, Object value)
    {
        return operations.put(key, value);
    }


    public final PendingOperations parse(XmlContext model, byte[] data) throws IOException
    {
        // Null data leaves the current map unchanged.
        if (data == null)
        {
            return this;
        }
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // data starting with the gzip magic bytes is decompressed
            InputStream is = (data.length > 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) ? new GZIPInputStream(bais) : bais;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            XmlConfigParser config = new XmlConfigParser(parser);

            config.useModel(model);

            // Replaces the whole map with the parsed result, so any operations put before parsing
            // are lost.
            operations = (Map) config.parse(AuthorityKeys.pendingOperations, null, parserContext);
            // Closing a gzip stream releases its inflater.
            is.close();

        }
        catch (XmlPullParserException e1)
        {
            // Both XML syntax errors and model errors reach the caller as IOException.
            throw (IOException) new IOException("can't read operations").initCause(e1);
        }
        catch (ParserException e2)
        {
            throw (IOException) new IOException("can't read operations").initCause(e2);
        }

        return this;
    }


    public final byte[] toBytes(XmlContext model, boolean compressed) throws IOException
    {
        // Starts with a 10 KiB buffer, which grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(10 * 1024);
        OutputStream os;
        try
        {
            os = compressed ? new GZIPOutputStream(bos) : bos;
            SerializerContext context = new SerializerContext(model);
            ObjectSerializer serializer = new ObjectSerializer();

            for (DataKey key : (Set<DataKey>) operations.keySet())
            {
                // Registers each key's namespace with the context before setOutput and serialize
                // run.
                ObjectSerializer.useNamespace(context, key);
            }

            serializer.setOutput(context, os, "UTF-8");
            serializer.serialize(context, AuthorityKeys.pendingOperations, operations);

            os.flush();
            // Closing writes the gzip trailer, so toByteArray must come after this. Reading bos
            // earlier would give incomplete compressed data.
            os.close();

            return bos.toByteArray();
        }
        catch (SerializerException e)
        {
            throw (IOException) new IOException("can't persist operations").initCause(e);
        }
    }


    @Override
    public final boolean equals(Object other)
    {
        if (!(other instanceof PendingOperations))
        {
            return false;
        }
        // Two instances are equal when their operation maps are equal.
        return operations.equals(((PendingOperations) other).operations);
    }
}
