package org.dmfs.dav.webdav;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

/**
 * The properties of one resource of a multistatus, each value built by the builder of the key it is asked for.
 */
public class ResourceResponse
{
	private final PropertyResponse response;


	public ResourceResponse(PropertyResponse response)
	{
		this.response = response;
	}


	/**
	 * The value of the property of the key, or null if the response has none or it can't be read.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(DataKey key)
	{
		Property property = response.getProperty(key.name.name, key.name.namespace == null ? "" : key.name.namespace);
		if (property == null)
		{
			return null;
		}
		try
		{
			StringWriter xml = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(xml);
			serializer.startDocument(null, null);
			property.writeTo(serializer);
			serializer.endDocument();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(xml.toString()));
			return (T) new XmlConfigParser(parser).parse(key, null, new ParserContext());
		}
		catch (Exception e)
		{
			return null;
		}
	}


	/**
	 * Same as {@link #getValue(DataKey)}.
	 */
	public <T> T get(DataKey key)
	{
		return getValue(key);
	}


	/**
	 * The status of the response, -1 if it is no error.
	 */
	public int getStatus()
	{
		int status = response.getStatus();
		return status == 0 || status >= 200 && status < 300 ? -1 : status;
	}


	public URI getUri()
	{
		return response.getHref();
	}
}
