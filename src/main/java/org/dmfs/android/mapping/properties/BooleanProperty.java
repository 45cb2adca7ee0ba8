/*
 * Binds a key to a BooleanColumn, so the key's value is a Boolean.
 */
package org.dmfs.android.mapping.properties;

import org.dmfs.android.mapping.columns.BooleanColumn;
import org.dmfs.xml.DataKey;

/**
 * A flag in a BooleanColumn.
 */
public final class BooleanProperty extends ColumnProperty
{
	public BooleanProperty(DataKey key, BooleanColumn column)
	{
		super(key, column);
	}
}
