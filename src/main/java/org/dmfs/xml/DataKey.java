package org.dmfs.xml;

import org.dmfs.xml.builder.ObjectBuilder;

/**
 * Describes an element: its qualified name and the {@link ObjectBuilder} that builds and writes its value. Keys are equal when name and context are
 * equal, so a value stored under a key made for an unregistered element is found with the registered key of that name.
 */
public final class DataKey
{
	/**
	 * The context of keys created without one.
	 */
	public final static XmlContext DEFAULT = new XmlContext();

	public final QualifiedName name;

	/**
	 * The builder of the value, may be null for keys that have no XML form.
	 */
	public final ObjectBuilder builder;

	public final XmlContext context;


	/**
	 * Creates a key without registering it.
	 */
	public DataKey(QualifiedName name, ObjectBuilder builder, XmlContext context)
	{
		this.name = name;
		this.builder = builder;
		this.context = context;
	}


	/**
	 * Creates a key and registers it in {@link #DEFAULT}.
	 */
	public static DataKey create(QualifiedName name, ObjectBuilder builder)
	{
		return create(name, builder, DEFAULT);
	}


	/**
	 * Creates a key and registers it in the given context.
	 */
	public static DataKey create(QualifiedName name, ObjectBuilder builder, XmlContext context)
	{
		DataKey key = new DataKey(name, builder, context);
		context.put(key);
		return key;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof DataKey && name.equals(((DataKey) o).name) && context == ((DataKey) o).context;
	}


	@Override
	public int hashCode()
	{
		return name.hashCode();
	}


	@Override
	public String toString()
	{
		return name.toString();
	}
}
