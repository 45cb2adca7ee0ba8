package org.dmfs.calendarsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON value of an extended property into a mutable map.
 */
public final class PropertyParser
{
	/**
	 * Returns the members of the object as a {@link HashMap}, nested objects and arrays as maps and lists.
	 */
	public static Map parse(JSONObject object) throws JSONException
	{
		Map result = new HashMap(object.length() * 2);
		Iterator keys = object.keys();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			result.put(key, value(object.get(key)));
		}
		return result;
	}


	private static Object value(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
		{
			return parse((JSONObject) value);
		}
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			List list = new ArrayList(array.length());
			for (int i = 0; i < array.length(); ++i)
			{
				list.add(value(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
