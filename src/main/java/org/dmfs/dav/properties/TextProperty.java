package org.dmfs.dav.properties;

/**
 * A property read as text: the trimmed text of the element and its descendants (for DAV:owner the href inside).
 */
public class TextProperty extends Property
{
	public TextProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	public String getValue()
	{
		return deepText().trim();
	}


	public String getText()
	{
		return getValue();
	}


	public boolean isEmpty()
	{
		return getValue().length() == 0;
	}
}
