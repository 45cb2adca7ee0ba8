package org.dmfs.android.notifications.parameters;

import android.content.Context;


/**
 * The values a notification resource takes from the app: the package that its actions are sent to.
 */
public class ContextParameters
{
	private final String mPackageName;


	public ContextParameters(Context context)
	{
		mPackageName = context.getPackageName();
	}


	/**
	 * Returns the package that receives the broadcasts of the notification's actions.
	 */
	public String getPackageName()
	{
		return mPackageName;
	}
}
