package org.dmfs.android.anydav;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Resolves the host of the entered URL; the answer goes to {@link AuthenticatorActivity#onHostResolved(String, java.net.InetAddress)}.
 */
final class HostLookupTask implements Runnable
{
	final AuthenticatorActivity activity;


	HostLookupTask(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		String url = activity.getNormalizedUrl();
		String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
		if (!TextUtils.isEmpty(host))
		{
			new org.dmfs.android.autodiscovery.HostLookupTask(activity).execute(new String[] { host });
		}
	}
}
