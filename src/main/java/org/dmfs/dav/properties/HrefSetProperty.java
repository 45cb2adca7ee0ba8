/*
 * Base of the properties that hold a list of href elements. getHrefs gives their texts, trimmed,
 * in document order.
 */
package org.dmfs.dav.properties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A property holding a set of DAV:href elements.
 */
public abstract class HrefSetProperty extends Property
{
	HrefSetProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	/**
	 * Nested hrefs inside an href are not collected. deepText joins all text below each href
	 * before trimming. Equal hrefs collapse into one set entry.
	 */
	public Set<String> getHrefs()
	{
		List<Property> hrefs = new ArrayList<Property>();
		collect("href", hrefs);
		Set<String> result = new LinkedHashSet<String>();
		for (Property href : hrefs)
		{
			result.add(href.deepText().trim());
		}
		return result;
	}
}
