/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. Only the members the app calls.
 */
package com.google.android.gms.common;

import android.content.Context;


public class GooglePlayServicesUtil
{
	/**
	 * Play services are present: the stand-in of GoogleCloudMessaging is.
	 */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
