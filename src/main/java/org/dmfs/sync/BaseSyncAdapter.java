package org.dmfs.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.io.IOException;

import org.dmfs.android.authenticator.AuthenticationException;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.logging.Logger;

/**
 * The base of the sync adapters: gets the credentials of the account from the authentication framework, runs the sync and reports its failures in the
 * {@link SyncResult}. A successful sync is recorded in the account's user data <code>last_successfull_sync</code>, an unfinished one is requested again.
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{
	private final static String TAG = "org.dmfs.sync.BaseSyncAdapter";

	protected final Context context;
	protected final AccountManager accountManager;

	private Account account;
	private String authority;
	private Bundle extras;


	public BaseSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		this.context = context;
		accountManager = AccountManager.get(context);
	}


	@Override
	public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		this.account = account;
		this.authority = authority;
		this.extras = extras;
		try
		{
			AuthToken authToken = AuthenticatorFactory.getInstance(context, accountManager.getUserData(account, "authtoken_type"))
				.sessionFromAccount(context, account).getAuthToken();
			if (onPerformSync(account, extras, authority, authToken))
			{
				accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
			}
			else
			{
				requestResync();
			}
		}
		catch (InterruptedException e)
		{
			Logger.info(TAG, "sync canceled");
		}
		catch (AuthorizationException e)
		{
			Logger.warn(TAG, "authentication failed", e);
			syncResult.stats.numAuthExceptions++;
		}
		catch (AuthenticationException e)
		{
			Logger.warn(TAG, "authentication failed", e);
			syncResult.stats.numAuthExceptions++;
		}
		catch (AuthenticatorException e)
		{
			Logger.warn(TAG, "authentication failed", e);
			syncResult.stats.numAuthExceptions++;
		}
		catch (IOException e)
		{
			Logger.warn(TAG, "sync failed", e);
			syncResult.stats.numIoExceptions++;
		}
		catch (Exception e)
		{
			Logger.error(TAG, "sync failed", e);
			syncResult.stats.numParseExceptions++;
		}
	}


	/**
	 * Syncs the account.
	 * 
	 * @return <code>false</code> if the sync is not finished and is to run again.
	 */
	public abstract boolean onPerformSync(Account account, Bundle extras, String authority, AuthToken authToken) throws Exception;


	/**
	 * Returns whether the account still exists.
	 */
	public boolean accountExists(Account account)
	{
		for (Account a : accountManager.getAccountsByType(account.type))
		{
			if (a.equals(account))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Requests another sync of the current account and authority with the current extras.
	 */
	public void requestResync()
	{
		Bundle again = new Bundle(extras);
		again.remove(ContentResolver.SYNC_EXTRAS_MANUAL);
		again.remove(ContentResolver.SYNC_EXTRAS_INITIALIZE);
		ContentResolver.requestSync(account, authority, again);
	}


	/**
	 * Returns whether only one-way syncs (server to device) are allowed. Nothing in the app switches that on.
	 */
	public boolean isReadOnlyForced()
	{
		return false;
	}
}
