package org.dmfs.android.xml;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resolves Android resource references in the attribute values of XML configuration files: "@&lt;id&gt;" as a compiled resource gives it, or
 * "@type/name" from a plain file.
 */
public final class ConfigContext
{
	private final Context context;

	private final Resources resources;


	/**
	 * @param resources
	 *            The resources to resolve references in, null for those of the context.
	 */
	public ConfigContext(Context context, Resources resources)
	{
		this.context = context;
		this.resources = resources == null ? context.getResources() : resources;
	}


	/**
	 * Returns the id of a resource reference, or 0 if the value is none.
	 */
	public int getResourceId(String value)
	{
		if (value == null || !value.startsWith("@"))
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(value.substring(1));
		}
		catch (NumberFormatException e)
		{
			return resources.getIdentifier(value.substring(1), null, context.getPackageName());
		}
	}


	/**
	 * Returns the string a reference points to, or the value itself if it's no reference.
	 */
	public String getString(String value)
	{
		int id = getResourceId(value);
		return id == 0 ? value : resources.getString(id);
	}
}
