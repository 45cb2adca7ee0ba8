/*
 * Streams a multistatus body through an XmlPullParser. parse walks the document and hands each
 * DAV:response to readResponse, which builds a PropertyResponse. readPropstat keeps the props of
 * successful propstats, and readElement copies each property subtree into Property objects. A
 * multistatus-level sync-token is stored in a field, so getSyncToken only means something after
 * parse. The visitor stops the walk by returning false.
 */
package org.dmfs.dav.properties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * Reads a DAV:multistatus and hands each response to a {@link ResponseVisitor}. Properties of a propstat with an error status are left out.
 */
public final class MultistatusParser
{
	/**
	 * Elements are matched by this namespace and their local name, so same-named elements of other
	 * namespaces are ignored.
	 */
	private final static String DAV = "DAV:";

	/**
	 * Set only when a sync-token is met. It keeps the last value read, or null if none was ever
	 * read.
	 */
	private String syncToken;


	/**
	 * Parses the multistatus.
	 * 
	 * @param in
	 *            the response body
	 * @param encoding
	 *            its charset or null
	 * @param base
	 *            the request URI, hrefs are resolved against it
	 * @param visitor
	 *            receives each response
	 */
	public void parse(InputStream in, String encoding, URI base, ResponseVisitor visitor) throws IOException
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			// Needed so getName gives local names and getNamespace gives "DAV:" rather than a
			// prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, encoding);
			boolean more = true;
			int event;
			// Once the visitor returns false, the loop ends before reading further events.
			while (more && (event = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				if (event == XmlPullParser.START_TAG && DAV.equals(parser.getNamespace()))
				{
					if ("response".equals(parser.getName()))
					{
						// readResponse consumes everything up to the response's end tag, so its
						// inner elements never reach this loop.
						PropertyResponse response = readResponse(parser, base);
						// A response without an href yields null and is skipped.
						if (response != null)
						{
							more = visitor.handleResponse(response);
						}
					}
					else if ("sync-token".equals(parser.getName()) && parser.getDepth() == 2)
					{
						syncToken = parser.nextText().trim();
					}
				}
			}
		}
		catch (XmlPullParserException e)
		{
			// Parse errors are wrapped so callers only handle IOException.
			throw new IOException("invalid multistatus", e);
		}
	}


	/**
	 * The multistatus-level sync-token, or null.
	 */
	public String getSyncToken()
	{
		return syncToken;
	}


	private PropertyResponse readResponse(XmlPullParser parser, URI base) throws XmlPullParserException, IOException
	{
		// At an END_TAG, getDepth equals its start tag's depth, so the loop stops at this
		// response's own end tag.
		int depth = parser.getDepth();
		PropertyResponse response = null;
		int status = 0;
		java.util.List<Property> props = new java.util.ArrayList<Property>();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
			if (event != XmlPullParser.START_TAG || !DAV.equals(parser.getNamespace()))
			{
				continue;
			}
			String name = parser.getName();
			// Only the first href names the resource. Hrefs inside propstats are consumed by
			// readPropstat and never seen here.
			if ("href".equals(name) && response == null)
			{
				// Relative hrefs are resolved against the request URI. For example, base /dav/cal/
				// with href a.ics gives /dav/cal/a.ics.
				response = new PropertyResponse(base.resolve(URI.create(parser.nextText().trim())));
			}
			else if ("status".equals(name) && parser.getDepth() == depth + 1)
			{
				status = parseStatus(parser.nextText());
			}
			else if ("propstat".equals(name))
			{
				readPropstat(parser, props);
			}
		}
		// Properties are gathered in a list and attached afterwards, so it doesn't matter whether
		// href comes before or after the propstats.
		if (response != null)
		{
			response.setStatus(status);
			for (Property p : props)
			{
				response.addProperty(p);
			}
		}
		return response;
	}


	private void readPropstat(XmlPullParser parser, java.util.List<Property> props) throws XmlPullParserException, IOException
	{
		int depth = parser.getDepth();
		java.util.List<Property> found = new java.util.ArrayList<Property>();
		int status = 0;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
			if (event == XmlPullParser.START_TAG && DAV.equals(parser.getNamespace()) && "prop".equals(parser.getName()))
			{
				int propDepth = parser.getDepth();
				// Each child element of prop is one property. This inner loop ends at prop's own
				// end tag.
				while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == propDepth))
				{
					if (event == XmlPullParser.START_TAG)
					{
						// The subclass is chosen by local name only, whatever the namespace.
						Property p = Property.ofNamespace(parser.getName(), parser.getNamespace());
						readElement(parser, p);
						found.add(p);
					}
				}
			}
			else if (event == XmlPullParser.START_TAG && DAV.equals(parser.getNamespace()) && "status".equals(parser.getName()))
			{
				status = parseStatus(parser.nextText());
			}
		}
		// Properties are kept when the status is missing (0) or below 300. A 404 propstat drops
		// all of its properties.
		if (status == 0 || status < 300)
		{
			for (Property p : found)
			{
				p.setStatus(status);
				props.add(p);
			}
		}
	}


	private void readElement(XmlPullParser parser, Property element) throws XmlPullParserException, IOException
	{
		// Attributes must be read now, because next() leaves the start tag.
		for (int i = 0; i < parser.getAttributeCount(); ++i)
		{
			element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
			// Text is kept untrimmed. Readers such as getHrefs and TextProperty trim it.
			if (event == XmlPullParser.TEXT)
			{
				element.appendText(parser.getText());
			}
			else if (event == XmlPullParser.START_TAG)
			{
				// Nested elements become plain Property objects, not subclasses, and are read
				// recursively.
				Property child = Property.element(parser.getName(), parser.getNamespace());
				readElement(parser, child);
				element.addChild(child);
			}
		}
	}


	/**
	 * Parses a status line like "HTTP/1.1 404 Not Found" into 404, 0 if there is none.
	 */
	static int parseStatus(String line)
	{
		// "HTTP/1.1 404 Not Found" splits into parts[1] = "404". With a doubled space, parts[1] is
		// empty, so parseInt fails and 0 is returned.
		String[] parts = line.trim().split(" ");
		try
		{
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
