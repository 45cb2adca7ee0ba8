package org.dmfs.android.info;

import android.content.Context;

/**
 * A piece of text an {@link InfoDialog} shows.
 */
public abstract class InfoContent
{
	/**
	 * The text, HTML allowed.
	 */
	public abstract String getText(Context context);
}
