/*
 * Resource ids of the hint texts; each takes one format argument, a host name or a service name.
 */
package org.dmfs.android.autodiscovery;

import com.dorrinia.connect.sync.R;

public final class StringIds
{
	public static final int matchFound;
	public static final int matchPending;
	static
	{
		matchFound = R.string.match_found;
		matchPending = R.string.match_pending;
	}
}
