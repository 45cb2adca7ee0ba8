/*
 * Binds a key to a ColorColumn, so the key's value is an ARGB Integer.
 */
package org.dmfs.android.mapping.properties;

import org.dmfs.android.mapping.columns.ColorColumn;
import org.dmfs.xml.DataKey;

/**
 * A colour in a ColorColumn.
 */
public final class ColorProperty extends ColumnProperty
{
	public ColorProperty(DataKey key, ColorColumn column)
	{
		super(key, column);
	}
}
