/*
 * Holds a current-user-privilege-set element, which Property.ofNamespace creates when the local
 * name matches. getValues lists the granted privileges by local name.
 */
package org.dmfs.dav.properties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * DAV:current-user-privilege-set; its values are the local names of the granted privileges.
 */
public class PrivilegeSetProperty extends Property
{
	PrivilegeSetProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "current-user-privilege-set";
	}


	public static String getTagName()
	{
		return propertyName();
	}


	/**
	 * For each privilege element found at any depth, every direct child's local name is added,
	 * with its namespace dropped. For example, a privilege holding a read element and a write
	 * element yields "read" and "write", once each.
	 */
	public Set<String> getValues()
	{
		List<Property> privileges = new ArrayList<Property>();
		collect("privilege", privileges);
		Set<String> result = new LinkedHashSet<String>();
		for (Property privilege : privileges)
		{
			for (Property p : privilege.children)
			{
				result.add(p.name);
			}
		}
		return result;
	}
}
