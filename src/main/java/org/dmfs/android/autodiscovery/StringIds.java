package org.dmfs.android.autodiscovery;

/**
 * matchFound is formatted with the host name, and matchPending with the service name, in
 * AccountNameFragment.
 */
public final class StringIds
{
	public static final int matchFound;
	public static final int matchPending;
	static
	{
		matchFound = 2131623966;
		matchPending = 2131623965;
	}
}
