package org.dmfs.android.syncutils;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * A class to store resource uris per account.
 * 
 */
public final class AccountResourceStore
{
	private final static String[] ACCOUNTS_ID = { "_id" };
	private final static String[] URIS_HASH = { "uri_hash" };

	private final ContentValues mTemp = new ContentValues();

	private final SQLiteDatabase mDb;
	private final long mAccount;

	/**
	 * Cached URI hashes, null until containsUri first loads them; addUri and removeUri only keep
	 * an already loaded cache current.
	 */
	private Set<Integer> mUris = null;


	public AccountResourceStore(Context context, String authority, String app, Account account)
	{
		super();
		// One database file per authority and app; for example, authority "a:/b" and app "c" give
		// the file name "a_bc.db".
		SyncDatabaseHelper helper = new SyncDatabaseHelper(context, (authority + app + ".db").replaceAll(":/", "_"));
		mDb = helper.getWritableDatabase();

		long account_id = -1;
		Cursor accountCursor = null;
		try
		{
			// Accounts are matched by both name and type, and at most one row is read.
			accountCursor = mDb.query("accounts", ACCOUNTS_ID, "name = ? AND type = ?", new String[] { account.name, account.type }, null, null, null, "1");
			if (accountCursor != null && accountCursor.getCount() > 0)
			{
				accountCursor.moveToFirst();
				account_id = accountCursor.getLong(0);
			}
		}
		finally
		{
			if (accountCursor != null)
			{
				accountCursor.close();
			}
		}

		// the account is new, insert it
		if (account_id < 0)
		{
			mTemp.put("name", account.name);
			mTemp.put("type", account.type);
			account_id = mDb.insert("accounts", null, mTemp);
			// mTemp is shared by every insert in this class, so it is emptied after use.
			mTemp.clear();
		}

		mAccount = account_id;
	}


	private Set<Integer> loadUris()
	{
		Cursor c = null;
		try
		{
			c = mDb.query("resources", URIS_HASH, "account = ?", new String[] { Long.toString(mAccount) }, null, null, null);
			if (c == null)
			{
				return null;
			}

			// The capacity is at least 64; for example, 10 rows still give 64.
			Set<Integer> uriHashes = new HashSet<Integer>(Math.max(c.getCount(), 64));

			while (c.moveToNext())
			{
				uriHashes.add(c.getInt(0));
			}

			return uriHashes;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}


	/**
	 * Close the database.
	 * 
	 */
	public final void close()
	{
		mDb.close();
	}


	/**
	 * Add a URI.
	 * 
	 * @param uri
	 *            The URI to add.
	 */
	public final void addUri(String uri)
	{
		mTemp.put("account", mAccount);
		mTemp.put("uri", uri);
		// The hash is stored with the URI so the cache can be rebuilt from this column alone.
		mTemp.put("uri_hash", uri.hashCode());

		// The unique (account, uri) index rejects a duplicate; insert then returns -1 rather than
		// throwing, and the cache below is still updated.
		mDb.insert("resources", null, mTemp);

		if (mUris != null)
		{
			mUris.add(uri.hashCode());
		}
	}


	/**
	 * Deletes a URI.
	 * 
	 * @param uri
	 *            The URI to delete.
	 */
	public final void removeUri(String uri)
	{
		// Another stored URI may share the hash, which then stays in the cache.
		if (mUris != null && DatabaseUtils.queryNumEntries(mDb, "resources", "account = ? AND uri_hash = ? AND uri <> ?", new String[] { Long.toString(mAccount),
			Integer.toString(uri.hashCode()), uri }) == 0)
		{
			mUris.remove(uri.hashCode());
		}
		mDb.delete("resources", "account = ? AND uri = ?", new String[] { Long.toString(mAccount), uri });
	}


	/**
	 * Checks if the given URI was added before.
	 * 
	 * @param uri
	 *            The URI to check.
	 * @return <code>true</code> if this URI was added before and wasn't removed, <code>false</code> otherwise.
	 */
	public final boolean containsUri(String uri)
	{
		if (mUris == null)
		{
			mUris = loadUris(); // update the cached set
		}

		// Different URIs can share a hash, so a hit in the set is only a candidate that the table
		// confirms, while a miss answers false without a query.
		if (mUris == null || mUris.contains(uri.hashCode()))
		{
			// the set is null (the hashes couldn't be loaded) or it contains the hashCode, so check the database
			Cursor urisCursor = null;
			try
			{
				urisCursor = mDb.query("resources", null, "account = ? AND uri = ?", new String[] { Long.toString(mAccount), uri }, null, null, null, "1");
				return urisCursor != null && urisCursor.getCount() > 0;
			}
			finally
			{
				if (urisCursor != null)
				{
					urisCursor.close();
				}
			}
		}
		return false;
	}
}
