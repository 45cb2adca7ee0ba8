package org.dmfs.android.anydav;

import android.content.DialogInterface;

/**
 * Closes a dialog of the OAuth2 setup; nothing else happens.
 */
final class OkClickListener implements DialogInterface.OnClickListener
{
	OkClickListener(OAuthAuthenticatorActivity activity)
	{
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}
}
