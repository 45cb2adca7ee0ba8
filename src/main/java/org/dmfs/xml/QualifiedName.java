package org.dmfs.xml;

/**
 * The name of an XML element or attribute: a namespace (null for none) and a local name.
 */
public final class QualifiedName
{
	/**
	 * The namespace, null if the name has none.
	 */
	public final String namespace;

	/**
	 * The local name.
	 */
	public final String name;


	private QualifiedName(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	/**
	 * Returns the name in the given namespace. An empty namespace is the same as none.
	 */
	public static QualifiedName get(String namespace, String name)
	{
		return new QualifiedName(namespace == null || namespace.length() == 0 ? null : namespace, name);
	}


	/**
	 * Returns the name without a namespace.
	 */
	public static QualifiedName get(String name)
	{
		return new QualifiedName(null, name);
	}


	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof QualifiedName))
		{
			return false;
		}
		QualifiedName other = (QualifiedName) o;
		return name.equals(other.name) && (namespace == null ? other.namespace == null : namespace.equals(other.namespace));
	}


	@Override
	public int hashCode()
	{
		return namespace == null ? name.hashCode() : namespace.hashCode() * 31 + name.hashCode();
	}


	@Override
	public String toString()
	{
		return namespace == null ? name : "{" + namespace + "}" + name;
	}
}
