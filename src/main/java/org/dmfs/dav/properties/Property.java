package org.dmfs.dav.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebDAV property: an XML element with its namespace, text, attributes, child elements and the status of its propstat. Requests use it by name only.
 */
public class Property
{
	final String namespace;
	final String name;
	int status;
	final StringBuilder text = new StringBuilder();
	final List<Property> children = new ArrayList<Property>(4);
	Map<String, String> attributes;


	protected Property(String name, String namespace)
	{
		this.name = name;
		this.namespace = namespace == null ? "" : namespace;
	}


	/**
	 * Returns a property of the DAV: namespace.
	 */
	public static Property of(String name)
	{
		return ofNamespace(name, "DAV:");
	}


	/**
	 * Returns a property of the given name and namespace, of the specific class known for that name.
	 */
	public static Property ofNamespace(String name, String namespace)
	{
		if (ResourceTypeProperty.propertyName().equals(name))
		{
			return new ResourceTypeProperty(namespace);
		}
		if (PrivilegeSetProperty.propertyName().equals(name))
		{
			return new PrivilegeSetProperty(namespace);
		}
		if (ComponentSetProperty.propertyName().equals(name))
		{
			return new ComponentSetProperty(namespace);
		}
		if (CalendarHomeSetProperty.propertyName().equals(name))
		{
			return new CalendarHomeSetProperty(namespace);
		}
		if (CalendarUserAddressProperty.propertyName().equals(name))
		{
			return new CalendarUserAddressProperty(namespace);
		}
		if (ProxyReadForProperty.propertyName().equals(name))
		{
			return new ProxyReadForProperty(namespace);
		}
		if (ProxyWriteForProperty.propertyName().equals(name))
		{
			return new ProxyWriteForProperty(namespace);
		}
		return new TextProperty(name, namespace);
	}


	/**
	 * Creates a plain element, used for the children of a property.
	 */
	static Property element(String name, String namespace)
	{
		return new Property(name, namespace);
	}


	public String getName()
	{
		return name;
	}


	public String getNamespace()
	{
		return namespace;
	}


	/**
	 * The status of the propstat this property came with, 0 if there was none.
	 */
	public int getStatus()
	{
		return status;
	}


	public void setStatus(int status)
	{
		this.status = status;
	}


	public void addChild(Property child)
	{
		children.add(child);
	}


	public void appendText(String t)
	{
		text.append(t);
	}


	public void setAttribute(String name, String value)
	{
		if (attributes == null)
		{
			attributes = new HashMap<String, String>(4);
		}
		attributes.put(name, value);
	}


	public String getAttribute(String name)
	{
		return attributes == null ? null : attributes.get(name);
	}


	public List<Property> getChildren()
	{
		return children;
	}


	/**
	 * The text of this element and all its descendants.
	 */
	String deepText()
	{
		StringBuilder result = new StringBuilder(text);
		for (Property child : children)
		{
			result.append(child.deepText());
		}
		return result.toString();
	}


	/**
	 * Writes this element with its attributes, text and children.
	 */
	public void writeTo(org.xmlpull.v1.XmlSerializer serializer) throws java.io.IOException
	{
		serializer.startTag(namespace, name);
		if (attributes != null)
		{
			for (Map.Entry<String, String> attribute : attributes.entrySet())
			{
				serializer.attribute(null, attribute.getKey(), attribute.getValue());
			}
		}
		serializer.text(text.toString());
		for (Property child : children)
		{
			child.writeTo(serializer);
		}
		serializer.endTag(namespace, name);
	}


	/**
	 * Collects the trimmed texts of all descendant elements with the given name.
	 */
	void collect(String elementName, List<Property> result)
	{
		for (Property child : children)
		{
			if (elementName.equals(child.name))
			{
				result.add(child);
			}
			else
			{
				child.collect(elementName, result);
			}
		}
	}
}
