package org.dmfs.android.anydav;

import android.content.DialogInterface;

/**
 * The progress dialog of the OAuth2 setup can't be cancelled; nothing happens.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	ProgressCancelListener(OAuthAuthenticatorActivity activity)
	{
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// do nothing
	}
}
