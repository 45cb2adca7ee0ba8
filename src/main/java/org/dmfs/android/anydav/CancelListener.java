package org.dmfs.android.anydav;

import android.content.DialogInterface;

/**
 * Abandons the running discovery when the progress dialog is cancelled.
 */
final class CancelListener implements DialogInterface.OnCancelListener
{
	final AuthenticatorActivity activity;


	CancelListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (activity.worker != null)
		{
			activity.worker.interrupt();
			activity.worker = null;
		}
	}
}
