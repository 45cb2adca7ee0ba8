package org.dmfs.tasks.model;

import android.content.Context;

/**
 * Reads one field of a task from a {@link ContentSet}.
 * 
 * @param <Type>
 *            The type of the field's value.
 */
public abstract class FieldAdapter<Type>
{
	private final int mLabel;


	/**
	 * @param label
	 *            The string id of the field's label, 0 for a field that is shown without one.
	 */
	protected FieldAdapter(int label)
	{
		mLabel = label;
	}


	public abstract Type get(ContentSet values);


	public int getLabel()
	{
		return mLabel;
	}


	/**
	 * Returns the value as text to show, <code>null</code> if the field has no value.
	 */
	public String format(Context context, ContentSet values)
	{
		Type value = get(values);
		return value == null ? null : value.toString();
	}
}
