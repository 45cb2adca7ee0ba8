package org.dmfs.android.serververification;

import android.content.Context;

/**
 * 
 * An interface for classes that verify Server URLs.
 * 
 */
public interface Verifier
{
	/**
	 * Verifies string.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @param input
	 *            The String to validate.
	 * 
	 * @return <code>true</code> if the string is valid, <code>false</code> otherwise.
	 */
	public boolean verify(Context context, String input);
}
