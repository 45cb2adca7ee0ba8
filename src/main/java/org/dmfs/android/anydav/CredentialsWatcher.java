/*
 * Watches the credential text fields and asks the activity to check the OK button again after
 * every edit. Only afterTextChanged acts, because by then the edit has been applied to the text.
 */
package org.dmfs.android.anydav;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the OK button while user name and password are given.
 */
final class CredentialsWatcher implements TextWatcher
{
	final AuthenticatorActivity activity;


	CredentialsWatcher(AuthenticatorActivity activity)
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
		activity.updateOkButton();
	}
}
