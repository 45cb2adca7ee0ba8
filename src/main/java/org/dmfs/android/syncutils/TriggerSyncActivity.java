/*
 * Handles an android.intent.action.SYNC intent by requesting a manual sync, then finishes at once;
 * any other action just finishes. If the intent's extras carry an account, sync is requested for
 * each authority that account is syncable for. Otherwise every account whose type comes from an
 * authenticator in this package is synced. The remaining extras are passed on to each request.
 */
package org.dmfs.android.syncutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.carddav.lib.R;

public class TriggerSyncActivity extends PreferenceActivity
{
	/**
	 * Requests sync for the given account for all authorities it's syncable for.
	 *
	 * @param account
	 *     The account to sync.
	 */
	private void requestSyncForAccount(Account account, Bundle syncExtras, boolean toast)
	{
		List<String> authorities = new ArrayList<String>();
		for (SyncAdapterType sat : ContentResolver.getSyncAdapterTypes())
		{
			String authority = sat.authority;
			// getIsSyncable is positive only for syncable pairs, so zero and negative results are
			// skipped. The contains check drops an authority offered by more than one sync
			// adapter.
			if (ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority))
			{
				authorities.add(authority);
			}
		}

		for (String authority : authorities)
		{
			ContentResolver.requestSync(account, authority, syncExtras);
			if (toast)
			{
				// A toast is shown per requested authority, so an account syncable for two
				// authorities shows it twice.
				Toast.makeText(TriggerSyncActivity.this, getString(R.string.sync_requested, account.name), Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * Requests sync for all accounts that use this app as authenticator.
	 */
	private void requestSyncForAllAccounts(final Bundle syncExtras)
	{
		AccountManager am = AccountManager.get(this);
		String packageName = getPackageName();

		Set<String> ownedTypes = new HashSet<String>(8);

		for (AuthenticatorDescription authDesc : am.getAuthenticatorTypes())
		{
			// Only account types whose authenticator is declared by this app's package are
			// collected.
			if (packageName.equals(authDesc.packageName))
			{
				ownedTypes.add(authDesc.type);
			}
		}

		for (Account account : am.getAccounts())
		{
			if (ownedTypes.contains(account.type))
			{
				requestSyncForAccount(account, syncExtras, false);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if ("android.intent.action.SYNC".equals(intent.getAction()))
		{

			Bundle syncExtras = intent.getExtras();
			boolean toast = false;
			Account account = null;

			if (syncExtras == null)
			{
				syncExtras = new Bundle();
			}
			else
			{
				account = syncExtras.getParcelable("account");
				// The account and the toast flag are removed so they are not passed on as sync
				// extras.
				syncExtras.remove("account");
				toast = syncExtras.getBoolean("org.dmfs.SHOW_TOAST", false);
				syncExtras.remove("org.dmfs.SHOW_TOAST");
			}
			syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

			if (account != null)
			{
				// request sync for given account
				requestSyncForAccount(account, syncExtras, toast);
			}
			else
			{
				// otherwise trigger sync for all accounts owned by this app
				requestSyncForAllAccounts(syncExtras);
			}
		}
		// we're done, let's finish
		finish();
	}

}
