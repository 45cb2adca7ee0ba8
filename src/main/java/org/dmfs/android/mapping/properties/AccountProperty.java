/*
 * Loads the row's Account from its name and type columns into the binder's values under
 * AuthorityKeys.account and reports whether it changed. The account is never written back.
 */
package org.dmfs.android.mapping.properties;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.authorityservices.operations.AuthorityKeys;
import org.dmfs.android.data.columns.ColumnHandler;
import org.dmfs.android.mapping.columns.StringColumn;

/**
 * The {@link Account} of a row (key {@link AuthorityKeys#account}), from its account name and account type columns. It's never written.
 */
public final class AccountProperty implements ColumnHandler
{
	private final StringColumn nameColumn;
	private final StringColumn typeColumn;


	public AccountProperty(StringColumn nameColumn, StringColumn typeColumn)
	{
		this.nameColumn = nameColumn;
		this.typeColumn = typeColumn;
	}


	@Override
	public boolean load(Cursor cursor, Map loadedValues)
	{
		// read returns null for a null or missing column, and Account rejects a null or empty name
		// or type with IllegalArgumentException.
		Account account = new Account((String) nameColumn.read(cursor), (String) typeColumn.read(cursor));
		// put returns the previous value, so the first load (previous null) or an account that
		// differs counts as a change.
		return !account.equals(loadedValues.put(AuthorityKeys.account, account));
	}


	/**
	 * Left empty, so a pending account value is never written to the row.
	 */
	@Override
	public void store(Map pendingValues, ContentValues values)
	{
	}
}
