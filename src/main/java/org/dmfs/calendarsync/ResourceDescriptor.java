/*
 * Pairs an AbstractCalendarResource with an optional label for passing as a MimeDirProperty. The
 * resource is fixed at construction, and the label stays null until the fluent setLabel call sets
 * it.
 */
package org.dmfs.calendarsync;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.visit.MimeDirProperty;

/**
 * A resource and an optional label.
 */
public final class ResourceDescriptor extends MimeDirProperty
{
	private String label;

	private final AbstractCalendarResource resource;


	public ResourceDescriptor(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}


	public String getLabel()
	{
		return label;
	}


	public ResourceDescriptor setLabel(String label)
	{
		this.label = label;
		return this;
	}


	public AbstractCalendarResource getResource()
	{
		return resource;
	}

}
