package org.dmfs.calendarsync;

import org.dmfs.dav.calendarserver.CalendarServerProperties;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.methods.OptionsRequest;
import org.dmfs.dav.model.SyncProperties;
import org.dmfs.dav.webdav.ResourceResponse;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server properties of a calendar collection the app keeps with the local calendar, stored as JSON.
 */
public class ResourceProperties
{
	private final JSONObject values;


	/**
	 * Reads the stored form; null or garbage gives no properties.
	 */
	public ResourceProperties(String serialized)
	{
		JSONObject result = new JSONObject();
		try
		{
			if (serialized != null)
			{
				result = new JSONObject(serialized);
			}
		}
		catch (JSONException e)
		{
			// keep no properties
		}
		values = result;
	}


	/**
	 * Takes the properties of a PROPFIND answer.
	 */
	public ResourceProperties(ResourceResponse response, OptionsRequest options)
	{
		values = new JSONObject();
		for (DataKey key : new DataKey[] { WebDavProperties.DISPLAYNAME, ColorProperties.COLOR_STRING, SyncProperties.SYNC_TOKEN,
			CalendarServerProperties.GETCTAG })
		{
			Object value = response.getValue(key);
			if (value != null)
			{
				try
				{
					values.put(key.name.name, value);
				}
				catch (JSONException e)
				{
					// not stored
				}
			}
		}
	}


	/**
	 * The value stored under the key's name, or null.
	 */
	public Object get(Object key)
	{
		return values.opt(key instanceof DataKey ? ((DataKey) key).name.name : String.valueOf(key));
	}


	@Override
	public String toString()
	{
		return values.toString();
	}
}
