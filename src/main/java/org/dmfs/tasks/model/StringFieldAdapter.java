/*
 * Reads a text field by its key from a ContentSet, where a pending update takes precedence over
 * the loaded value.
 */
package org.dmfs.tasks.model;

/**
 * A text field of a task.
 */
public final class StringFieldAdapter extends FieldAdapter<String>
{
	private final String mKey;


	public StringFieldAdapter(String key, int label)
	{
		super(label);
		mKey = key;
	}


	@Override
	public String get(ContentSet values)
	{
		return values.getAsString(mKey);
	}
}
