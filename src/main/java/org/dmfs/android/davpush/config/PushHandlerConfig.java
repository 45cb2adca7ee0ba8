/*
 * Defines the XML model of the transport handler configuration. The HANDLER builder makes a
 * Handler for each handler element and fills its fields from the attributes. Its text update then
 * creates the configured TransportHandler class by reflection. HANDLERS gathers the handlers into
 * a map keyed by their transport URI.
 */
package org.dmfs.android.davpush.config;

import java.net.URI;

import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.android.xml.ConfigContext;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.Extractor;
import org.dmfs.xml.builder.KeyedMapBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;

/**
 * The transport handler configuration: &lt;transport-handlers&gt; with one &lt;handler uri="…" class="…" priority="…" default="…"
 * default-sender-id="…"/&gt; per transport.
 */
public final class PushHandlerConfig
{
    /**
     * The namespace of both element names; elements outside it don't match HANDLER or HANDLERS.
     */
    private final static String NAMESPACE = "http://dmfs.org/ns/davpush-handlers";

    /**
     * The context both keys are created in.
     */
    public final static XmlContext MODEL = new XmlContext();

    /**
     * One configured transport handler.
     */
    public static final class Handler
    {
        /**
         * The URI of the transport.
         */
        public URI serverUri;

        /**
         * Read with Integer.parseInt, so a non-numeric priority attribute throws
         * NumberFormatException during parsing.
         */
        public int priority;

        /**
         * Read with Boolean.parseBoolean: only "true", in any letter case, gives true.
         */
        public boolean isDefault;

        public String defaultSenderId;

        /**
         * Read only by the builder, to find the class to instantiate.
         */
        String className;

        /**
         * Null until the builder's text update has run for this element.
         */
        private TransportHandler transportHandler;


        /**
         * @return The handler instance, made once from the configured class.
         */
        public TransportHandler getTransportHandler()
        {
            return transportHandler;
        }
    }

    public final static DataKey HANDLER = DataKey.create(QualifiedName.get(NAMESPACE, "handler"), new AbstractBuilder()
    {
        // A fresh Handler for each element; the previous object is ignored.
        @Override
        public Object reset(DataKey key, Object previous, ParserContext context)
        {
            return new Handler();
        }


        @Override
        public Object update(DataKey key, Object object, QualifiedName attribute, String value, ParserContext context)
        {
            Handler handler = (Handler) object;
            ConfigContext config = context.getConfigContext();
            // Each attribute value goes through the parser's ConfigContext when one is set;
            // otherwise it is used as written.
            value = config == null ? value : config.getString(value);
            if ("uri".equals(attribute.name))
            {
                // URI.create throws IllegalArgumentException for a malformed uri attribute.
                handler.serverUri = URI.create(value);
            }
            else if ("class".equals(attribute.name))
            {
                handler.className = value;
            }
            else if ("priority".equals(attribute.name))
            {
                handler.priority = Integer.parseInt(value);
            }
            else if ("default".equals(attribute.name))
            {
                handler.isDefault = Boolean.parseBoolean(value);
            }
            else if ("default-sender-id".equals(attribute.name))
            {
                handler.defaultSenderId = value;
            }
            // Attributes with other names are ignored.
            return handler;
        }


        @Override
        public Object update(DataKey key, Object object, String text, ParserContext context) throws ParserException
        {
            Handler handler = (Handler) object;
            try
            {
                // Relies on the class attribute having been read already. The class needs a public
                // constructor that takes a Handler, and it receives this same object.
                handler.transportHandler = (TransportHandler) Class.forName(handler.className).getConstructor(Handler.class).newInstance(handler);
            }
            catch (Exception e)
            {
                // Every failure becomes a ParserException: a missing class attribute (className
                // null), an unknown class, no matching constructor, or a constructor that throws.
                throw new ParserException("can't create transport handler " + handler.className, e);
            }
            return handler;
        }
    }, MODEL);

    /**
     * The handlers by their transport URIs.
     */
    public final static DataKey HANDLERS = DataKey.create(QualifiedName.get(NAMESPACE, "transport-handlers"), new KeyedMapBuilder(new Extractor()
    {
        @Override
        public Object extract(Object handler)
        {
            // The key is the uri attribute; a handler without one is keyed by null.
            return ((Handler) handler).serverUri;
        }
    }, HANDLER), MODEL);
}
