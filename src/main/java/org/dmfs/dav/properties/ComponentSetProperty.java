/*
 * Holds a supported-calendar-component-set element, which Property.ofNamespace creates when the
 * local name matches. getValues reads the name attributes of its comp elements.
 */
package org.dmfs.dav.properties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * CalDAV supported-calendar-component-set; its values are the names of the comp elements.
 */
public class ComponentSetProperty extends Property
{
	ComponentSetProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "supported-calendar-component-set";
	}


	public static String getTagName()
	{
		return propertyName();
	}


	/**
	 * collect finds comp elements at any depth but does not search inside a match. Comps with no
	 * name attribute are skipped. The LinkedHashSet keeps document order and drops repeats, so two
	 * VEVENT comps give one "VEVENT".
	 */
	public Set<String> getValues()
	{
		List<Property> comps = new ArrayList<Property>();
		collect("comp", comps);
		Set<String> result = new LinkedHashSet<String>();
		for (Property comp : comps)
		{
			if (comp.getAttribute("name") != null)
			{
				result.add(comp.getAttribute("name"));
			}
		}
		return result;
	}
}
