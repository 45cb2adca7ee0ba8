package org.dmfs.tasks.model;

import android.content.Context;

/**
 * An integer field of a task, shown as a number or as one of a list of choices.
 */
public final class IntegerFieldAdapter extends FieldAdapter<Integer>
{
	private final String mKey;

	private final int mChoices;


	/**
	 * @param choices
	 *            The id of a string array with the text of each value, or 0 to show the number.
	 */
	public IntegerFieldAdapter(String key, int label, int choices)
	{
		super(label);
		mKey = key;
		mChoices = choices;
	}


	@Override
	public Integer get(ContentSet values)
	{
		return values.getAsInteger(mKey);
	}


	public void set(ContentSet values, Integer value)
	{
		values.put(mKey, value);
	}


	@Override
	public String format(Context context, ContentSet values)
	{
		Integer value = get(values);
		if (value == null || mChoices == 0)
		{
			return super.format(context, values);
		}
		String[] choices = context.getResources().getStringArray(mChoices);
		return value >= 0 && value < choices.length ? choices[value] : value.toString();
	}
}
