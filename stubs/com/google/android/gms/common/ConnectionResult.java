/*
 * Stand-in for Google Play services' ConnectionResult. Only the members the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
