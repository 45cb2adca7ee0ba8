package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Builds the value of an element from the parser's events and writes a value back as the content of its element. The parser calls
 * {@link #reset(DataKey, Object, ParserContext)}, then {@link #update(DataKey, Object, QualifiedName, String, ParserContext)} for each attribute,
 * {@link #merge(Object, DataKey, Object, ParserContext)} for each child element and finally {@link #update(DataKey, Object, String, ParserContext)}
 * with the element's text. Each call returns the object built so far.
 */
public interface ObjectBuilder
{
	/**
	 * Returns the key of a child element of the given name, or null to let the parser look the name up in its models.
	 */
	public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context);


	/**
	 * Returns the object to build, or the previous object made ready for reuse.
	 */
	public Object reset(DataKey key, Object previous, ParserContext context) throws ParserException;


	public Object update(DataKey key, Object object, QualifiedName attribute, String value, ParserContext context) throws ParserException;


	public Object update(DataKey key, Object object, String text, ParserContext context) throws ParserException;


	public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context) throws ParserException;


	/**
	 * Writes the content (attributes first, then text or child elements) of the element of the given value.
	 */
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException;
}
