/*
 * Binds a data key to a string column, with all behaviour inherited from ColumnProperty.
 */
package org.dmfs.android.mapping.properties;

import org.dmfs.android.mapping.columns.StringColumn;
import org.dmfs.xml.DataKey;

/**
 * A text in a StringColumn.
 */
public final class StringProperty extends ColumnProperty
{
	public StringProperty(DataKey key, StringColumn column)
	{
		super(key, column);
	}
}
