/*
 * Lets the XML object parser fill a plain object by reflection. reset supplies the instance,
 * update copies each attribute into its annotated field, and merge stores the value built for a
 * child element. Only fields declared by the class itself are looked at, not inherited ones.
 */
package org.dmfs.android.xml.builder;

import java.lang.reflect.Field;
import java.net.URI;

import org.dmfs.android.xml.ConfigContext;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.builder.annotations.IgnoredAttribute;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;

/**
 * Builds an instance of a class with a public no-argument constructor. Fields annotated with {@link Attribute} take the value of that attribute
 * (String, int or URI; resource references are resolved through the parser's {@link ConfigContext}); other fields take the value of the child
 * element named as the {@link IgnoredAttribute} annotation or the field.
 */
public final class ReflectionObjectBuilder extends AbstractBuilder
{
	private final Class<?> objectClass;


	public ReflectionObjectBuilder(Class<?> objectClass)
	{
		this.objectClass = objectClass;
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context) throws ParserException
	{
		// An object that already exists for this key is reused, so attributes and children of
		// later elements are set on the same instance.
		if (previous != null)
		{
			return previous;
		}
		try
		{
			return objectClass.newInstance();
		}
		catch (Exception e)
		{
			throw new ParserException("can't create " + objectClass.getName(), e);
		}
	}


	@Override
	public Object update(DataKey key, Object object, QualifiedName attribute, String value, ParserContext context) throws ParserException
	{
		for (Field field : objectClass.getDeclaredFields())
		{
			Attribute annotation = field.getAnnotation(Attribute.class);
			// Every field annotated with the attribute's local name gets the converted value, so
			// two such fields both receive it.
			if (annotation != null && annotation.name().equals(attribute.name))
			{
				set(field, object, convert(field.getType(), value, context.getConfigContext()));
			}
		}
		return object;
	}


	@Override
	public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context) throws ParserException
	{
		for (Field field : objectClass.getDeclaredFields())
		{
			IgnoredAttribute annotation = field.getAnnotation(IgnoredAttribute.class);
			// Fields annotated with Attribute are skipped. The child's local name must equal the
			// IgnoredAttribute name if there is one, otherwise the field's name.
			if (field.getAnnotation(Attribute.class) == null && (annotation != null ? annotation.name() : field.getName()).equals(childKey.name.name))
			{
				set(field, object, childValue);
			}
		}
		return object;
	}


	private static Object convert(Class<?> type, String value, ConfigContext config) throws ParserException
	{
		try
		{
			if (type == int.class || type == Integer.class)
			{
				if (value.startsWith("@"))
				{
					// Without a config context "@123" gives 123, and a name such as "@string/x"
					// fails to parse. With one, that name is looked up as a resource as well.
					return config != null ? config.getResourceId(value) : Integer.parseInt(value.substring(1));
				}
				// Surrounding whitespace is trimmed. A non-number throws NumberFormatException,
				// which the catch below handles as an IllegalArgumentException.
				return Integer.valueOf(value.trim());
			}
			String string = config != null ? config.getString(value) : value;
			if (type == URI.class)
			{
				return URI.create(string);
			}
			if (type == String.class)
			{
				return string;
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new ParserException("invalid value '" + value + "'", e);
		}
		// Reached for any field type other than int, Integer, URI and String.
		throw new ParserException("can't set a value of " + type);
	}


	private static void set(Field field, Object object, Object value) throws ParserException
	{
		try
		{
			field.setAccessible(true);
			field.set(object, value);
		}
		catch (Exception e)
		{
			throw new ParserException("can't set " + field, e);
		}
	}
}
