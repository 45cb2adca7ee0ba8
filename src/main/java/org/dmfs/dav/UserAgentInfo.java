package org.dmfs.dav;

import org.dmfs.httpclient.options.RequestOptions;

import android.content.Context;
import android.os.Build;

/**
 * The device's part of the user agent: Android version and device model.
 */
public class UserAgentInfo implements RequestOptions
{
	private final String product;


	public UserAgentInfo(Context context)
	{
		product = "(Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ") " + context.getPackageName();
	}


	@Override
	public String getProductToken()
	{
		return product;
	}
}
