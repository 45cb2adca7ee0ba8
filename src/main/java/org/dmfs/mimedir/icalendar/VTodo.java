package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirComponent;

/**
 * A VTODO component.
 */
public class VTodo extends MimeDirComponent
{
	public VTodo()
	{
		super("VTODO");
	}
}
