/*
 * Clears the chosen client certificate alias, sets the certificate button back to its default
 * label and disables the SSL help button, so the form returns to its no-certificate state.
 */
package org.dmfs.android.anydav;

import android.view.View;

/**
 * Drops the chosen client certificate.
 */
final class DropCredentialsListener implements View.OnClickListener
{
	final AuthenticatorActivity activity;


	DropCredentialsListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(View view)
	{
		activity.certAlias = null;
		activity.clientCertButton.setText(activity.getString(Strings.defaultButtonText));
		activity.sslHelpButton.setEnabled(false);
	}
}
