/*
 * Supplies the text of a string resource, looked up by id from the given context on each call.
 */
package org.dmfs.android.info;

import android.content.Context;

/**
 * The content of a string resource.
 */
public final class ResourceContent extends InfoContent
{
	private final int id;


	private ResourceContent(int id)
	{
		this.id = id;
	}


	public static ResourceContent fromResource(int id)
	{
		return new ResourceContent(id);
	}


	@Override
	public String getText(Context context)
	{
		// Throws Resources.NotFoundException if the id is not a string resource.
		return context.getString(id);
	}
}
