package org.dmfs.tasks.model;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A time field of a task (milliseconds since the epoch), shown in the task's time zone, or as a date for an all-day task.
 */
public final class TimeFieldAdapter extends FieldAdapter<Long>
{
	private final String mKey;


	public TimeFieldAdapter(String key, int label)
	{
		super(label);
		mKey = key;
	}


	@Override
	public Long get(ContentSet values)
	{
		return values.getAsLong(mKey);
	}


	@Override
	public String format(Context context, ContentSet values)
	{
		Long time = get(values);
		if (time == null)
		{
			return null;
		}
		Integer allDay = values.getAsInteger("is_allday");
		String tz = values.getAsString("tz");
		DateFormat format;
		if (allDay != null && allDay != 0)
		{
			format = DateFormat.getDateInstance(DateFormat.MEDIUM);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		else
		{
			format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			format.setTimeZone(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
		}
		return format.format(new Date(time));
	}
}
