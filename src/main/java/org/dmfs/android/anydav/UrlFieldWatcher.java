/*
 * Debounces host checks of the URL field: each edit cancels the pending check, schedules a new one
 * and refreshes the OK button.
 */
package org.dmfs.android.anydav;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Checks the host of the URL a while after the user stopped typing.
 */
final class UrlFieldWatcher implements TextWatcher
{
	private final static int DELAY = 1000;

	final AuthenticatorActivity activity;


	UrlFieldWatcher(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}


	@Override
	public void afterTextChanged(Editable s)
	{
		// Removing by the handler token first means each keystroke restarts the 1000 ms wait. Only
		// one check stays queued, and it runs after the last edit.
		activity.handler.removeCallbacks(activity.delayedUrlCheck, activity.handler);
		activity.handler.postAtTime(activity.delayedUrlCheck, activity.handler, SystemClock.uptimeMillis() + DELAY);
		activity.updateOkButton();
	}
}
