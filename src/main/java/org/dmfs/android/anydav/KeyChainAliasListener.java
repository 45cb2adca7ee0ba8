package org.dmfs.android.anydav;

import android.security.KeyChainAliasCallback;

/**
 * A {@link KeyChainAliasCallback} that posts a runnable that updates the certificate views.
 *
 */
final class KeyChainAliasListener implements KeyChainAliasCallback
{

	final AuthenticatorActivity activity;


	KeyChainAliasListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void alias(final String alias)
	{
		activity.certAlias = alias;
		// set certificate name
		activity.handler.post(new AliasUpdateRunnable(this));
	}

}
