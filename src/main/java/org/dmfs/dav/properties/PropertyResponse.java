package org.dmfs.dav.properties;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One response element of a multistatus: the resource's absolute href, its status (0 if none) and its properties.
 */
public class PropertyResponse
{
	private final URI href;
	private int status;
	private List<Property> properties = new ArrayList<Property>();


	public PropertyResponse(URI href)
	{
		this.href = href;
	}


	public URI getHref()
	{
		return href;
	}


	public URI getUri()
	{
		return href;
	}


	public int getStatus()
	{
		return status;
	}


	public void setStatus(int status)
	{
		this.status = status;
	}


	public void addProperty(Property property)
	{
		properties.add(property);
	}


	/**
	 * Returns the property of that name in any namespace, or null.
	 */
	public Property getProperty(String name)
	{
		for (Property p : properties)
		{
			if (p.name.equals(name))
			{
				return p;
			}
		}
		return null;
	}


	public Property getProperty(String name, String namespace)
	{
		for (Property p : properties)
		{
			if (p.name.equals(name) && p.namespace.equals(namespace))
			{
				return p;
			}
		}
		return null;
	}


	public void release()
	{
		properties = new ArrayList<Property>();
	}
}
