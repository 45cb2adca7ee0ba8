/*
 * Base for builders that override only the steps they need; every default leaves the value as it
 * is. A subclass that keeps this reset gets the previous value back, so it must cope with a null
 * one.
 */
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
 * An {@link ObjectBuilder} that does nothing: it keeps the previous object, ignores attributes, text and children and writes no content.
 */
public abstract class AbstractBuilder implements ObjectBuilder
{
	@Override
	public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context)
	{
		// Null makes the parser look the child up in its models and, failing that, build it as
		// text under a new key.
		return null;
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context) throws ParserException
	{
		// Only the root can have a non-null previous, because the parser passes null for every
		// child element.
		return previous;
	}


	@Override
	public Object update(DataKey key, Object object, QualifiedName attribute, String value, ParserContext context) throws ParserException
	{
		return object;
	}


	@Override
	public Object update(DataKey key, Object object, String text, ParserContext context) throws ParserException
	{
		return object;
	}


	@Override
	public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context) throws ParserException
	{
		// Drops each child's value, although the parser has already built it.
		return object;
	}


	/**
	 * Writing nothing leaves the element empty.
	 */
	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
	{
	}
}
