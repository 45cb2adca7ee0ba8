/*
 * Click listener for dialog buttons that need no action; onClick ignores both the dialog and the
 * button.
 */
package org.dmfs.android.anydav;

import android.content.DialogInterface;

/**
 * A {@link android.content.DialogInterface.OnClickListener} that does nothing.
 *
 */
final class NoOpDialogListener implements DialogInterface.OnClickListener
{

	final AuthenticatorActivity activity;


	NoOpDialogListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}

}
