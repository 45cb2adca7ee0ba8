/*
 * Writes the C:filter element of a calendar-query body, wrapping at most one component filter.
 */
package org.dmfs.dav.filters;

/**
 * The filter element of a calendar-query.
 */
public class CalendarQueryFilter
{
	private ComponentFilter componentFilter;


	public void setComponentFilter(ComponentFilter filter)
	{
		componentFilter = filter;
	}


	public void write(StringBuilder out)
	{
		out.append("<C:filter>");
		// With no component filter, an empty C:filter is written.
		if (componentFilter != null)
		{
			componentFilter.write(out);
		}
		out.append("</C:filter>");
	}
}
