/*
 * Calls the activity's OK handler with the activity's own OK button, just as a tap on that button
 * would.
 */
package org.dmfs.android.anydav;

/**
 * Presses OK.
 */
final class OkClickRunnable implements Runnable
{
	final AuthenticatorActivity activity;


	OkClickRunnable(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		activity.onOkClick(activity.okButton);
	}
}
