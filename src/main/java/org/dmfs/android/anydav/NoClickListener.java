package org.dmfs.android.anydav;

import android.content.DialogInterface;

/**
 * Closes a dialog of the OAuth2 setup; nothing else happens.
 */
final class NoClickListener implements DialogInterface.OnClickListener
{
	NoClickListener(OAuthAuthenticatorActivity activity)
	{
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}
}
