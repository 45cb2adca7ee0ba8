package org.dmfs.calendarsync;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server properties of a calendar collection, as stored in the calendar's <code>cal_sync2</code> column (a JSON object).
 */
public final class ResourceProperties
{
	private final Map<String, Object> values = new HashMap<String, Object>();


	/**
	 * Reads the stored form; <code>null</code> or an unreadable value give empty properties.
	 */
	public ResourceProperties(String serialized)
	{
		if (TextUtils.isEmpty(serialized))
		{
			return;
		}
		try
		{
			values.putAll(PropertyParser.parse(new JSONObject(serialized)));
		}
		catch (JSONException e)
		{
			// nothing stored that we can read
		}
	}


	/**
	 * Returns the stored form.
	 */
	@Override
	public String toString()
	{
		return new JSONObject(values).toString();
	}
}
