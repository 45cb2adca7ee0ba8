/*
 * Keeps the value of one attribute as the element's value, or null when the element lacks that
 * attribute.
 */
package org.dmfs.xml.builder;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.pull.ParserContext;

/**
 * Takes the value of one attribute as the element's value.
 */
public final class AttributeObjectBuilder extends AbstractBuilder
{
	private final QualifiedName attribute;


	public AttributeObjectBuilder(QualifiedName attribute)
	{
		this.attribute = attribute;
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		// Starting from null keeps an earlier element's value from carrying over.
		return null;
	}


	@Override
	public Object update(DataKey key, Object object, QualifiedName name, String value, ParserContext context)
	{
		return attribute.equals(name) ? value : object;
	}
}
