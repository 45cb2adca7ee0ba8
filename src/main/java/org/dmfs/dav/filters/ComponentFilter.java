/*
 * Models a tree of comp-filter elements: each node writes its own start tag, then its optional
 * time range, then its children recursively in the order they were added.
 */
package org.dmfs.dav.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * A comp-filter of a calendar-query, with nested component filters and an optional time range.
 */
public class ComponentFilter
{
	private final String name;
	private final List<ComponentFilter> components = new ArrayList<ComponentFilter>(2);
	private TimeRangeFilter timeRange;


	public ComponentFilter(String name)
	{
		this.name = name;
	}


	/**
	 * Returns this so nesting can be chained, e.g. new
	 * ComponentFilter("VCALENDAR").addComponent(new ComponentFilter("VEVENT")).
	 */
	public ComponentFilter addComponent(ComponentFilter filter)
	{
		components.add(filter);
		return this;
	}


	public void setTimeRange(TimeRangeFilter timeRange)
	{
		this.timeRange = timeRange;
	}


	void write(StringBuilder out)
	{
		out.append("<C:comp-filter name=\"").append(name).append("\">");
		if (timeRange != null)
		{
			timeRange.write(out);
		}
		for (ComponentFilter component : components)
		{
			component.write(out);
		}
		out.append("</C:comp-filter>");
	}
}
