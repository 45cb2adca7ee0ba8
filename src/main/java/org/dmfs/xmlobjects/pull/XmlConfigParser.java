package org.dmfs.xmlobjects.pull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.xml.ConfigContext;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds objects from a document read by a namespace aware {@link XmlPullParser}. Each element is built by the builder of its {@link DataKey}: the
 * key its parent's builder names, else the key registered for its name in the models (in the order they were added) or in {@link DataKey#DEFAULT},
 * else a key that takes the element's text.
 */
public final class XmlConfigParser
{
	/**
	 * Builds nothing, for keys without a builder.
	 */
	private final static ObjectBuilder IGNORE = new AbstractBuilder()
	{
	};

	private final XmlPullParser parser;

	private final ConfigContext configContext;

	private final List<XmlContext> models = new ArrayList<XmlContext>(4);


	public XmlConfigParser(XmlPullParser parser)
	{
		this(parser, null);
	}


	/**
	 * @param configContext
	 *            Resolves Android resource references in attribute values, may be null.
	 */
	public XmlConfigParser(XmlPullParser parser, ConfigContext configContext)
	{
		this.parser = parser;
		this.configContext = configContext;
	}


	/**
	 * Adds a model to look element names up in.
	 */
	public void useModel(XmlContext model)
	{
		models.add(model);
	}


	/**
	 * Builds the root element of the document.
	 * 
	 * @param key
	 *            The key the root element must have, or null to take the key registered for its name.
	 * @param previous
	 *            An earlier value that the builder may reuse, or null.
	 * @throws ParserException
	 *             If the document is malformed or doesn't fit the keys.
	 */
	public Object parse(DataKey key, Object previous, ParserContext context) throws XmlPullParserException, IOException, ParserException
	{
		context.configContext = configContext;
		try
		{
			int event = parser.getEventType();
			while (event != XmlPullParser.START_TAG)
			{
				if (event == XmlPullParser.END_DOCUMENT)
				{
					throw new ParserException("no root element");
				}
				event = parser.next();
			}
			QualifiedName name = QualifiedName.get(parser.getNamespace(), parser.getName());
			if (key == null)
			{
				key = lookup(name);
				if (key == null)
				{
					throw new ParserException("unknown root element " + name);
				}
			}
			else if (!key.name.equals(name))
			{
				throw new ParserException("expected " + key.name + " but found " + name);
			}
			return parseElement(key, previous, context);
		}
		catch (XmlPullParserException e)
		{
			throw new ParserException("malformed XML", e);
		}
	}


	private DataKey lookup(QualifiedName name)
	{
		for (XmlContext model : models)
		{
			DataKey key = model.getKey(name);
			if (key != null)
			{
				return key;
			}
		}
		return DataKey.DEFAULT.getKey(name);
	}


	private Object parseElement(DataKey key, Object previous, ParserContext context) throws XmlPullParserException, IOException, ParserException
	{
		ObjectBuilder builder = key.builder == null ? IGNORE : key.builder;
		Object object = builder.reset(key, previous, context);
		for (int i = 0, count = parser.getAttributeCount(); i < count; ++i)
		{
			object = builder.update(key, object, QualifiedName.get(parser.getAttributeNamespace(i), parser.getAttributeName(i)),
				parser.getAttributeValue(i), context);
		}

		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG)
		{
			if (event == XmlPullParser.START_TAG)
			{
				QualifiedName name = QualifiedName.get(parser.getNamespace(), parser.getName());
				DataKey childKey = builder.getChildKey(key, name, context);
				if (childKey == null)
				{
					childKey = lookup(name);
				}
				if (childKey == null)
				{
					childKey = new DataKey(name, StringObjectBuilder.INSTANCE, DataKey.DEFAULT);
				}
				object = builder.merge(object, childKey, parseElement(childKey, null, context), context);
			}
			else if (event == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new ParserException("unexpected end of document in " + key);
			}
		}
		return builder.update(key, object, text.toString(), context);
	}
}
