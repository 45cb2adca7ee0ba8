/*
 * Refreshes the certificate views from the activity's chosen alias. The client-certificate button
 * shows the alias, or the choose-certificate text if the alias is empty or null. The SSL help
 * button is enabled only while an alias is set.
 */
package org.dmfs.android.anydav;

import android.text.TextUtils;

final class AliasUpdateRunnable implements Runnable
{

	final KeyChainAliasListener callback;


	AliasUpdateRunnable(KeyChainAliasListener inCallback)
	{
		this.callback = inCallback;
	}


	@Override
	public final void run()
	{
		callback.activity.clientCertButton.setText(TextUtils.isEmpty(callback.activity.certAlias) ? callback.activity.getString(R.string.button_choose_certificate)
			: callback.activity.certAlias);
		callback.activity.sslHelpButton.setEnabled(!TextUtils.isEmpty(callback.activity.certAlias));
	}

}
