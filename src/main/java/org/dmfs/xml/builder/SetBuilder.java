package org.dmfs.xml.builder;

import java.util.Collection;
import java.util.HashSet;

import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;

/**
 * Builds a {@link java.util.Set} either of the values of the child elements of one key, or of values built by a value builder from every child
 * element and from the parts of the element's own text between separators.
 */
public final class SetBuilder extends ListObjectBuilder
{
	private final char separator;


	public SetBuilder(DataKey childKey)
	{
		super(childKey, null);
		separator = 0;
	}


	public SetBuilder(ObjectBuilder valueBuilder, char separator)
	{
		super(null, valueBuilder);
		this.separator = separator;
	}


	@Override
	Collection<Object> newCollection()
	{
		return new HashSet<Object>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object update(DataKey key, Object object, String text, ParserContext context) throws ParserException
	{
		if (valueBuilder != null)
		{
			for (String part : text.split(java.util.regex.Pattern.quote(String.valueOf(separator))))
			{
				if (part.trim().length() > 0)
				{
					((Collection<Object>) object).add(valueBuilder.update(key, valueBuilder.reset(key, null, context), part.trim(), context));
				}
			}
		}
		return object;
	}
}
