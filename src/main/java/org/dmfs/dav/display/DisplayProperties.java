package org.dmfs.dav.display;

import org.dmfs.dav.color.ColorProperties;
import org.dmfs.xml.DataKey;

/**
 * Keys of how a collection is shown.
 */
public final class DisplayProperties
{
	private DisplayProperties()
	{
	}

	/**
	 * The colour as the server gave it.
	 */
	public final static DataKey COLOR_STRING = ColorProperties.COLOR_STRING;
}
