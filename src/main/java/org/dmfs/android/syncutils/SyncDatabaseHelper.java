/*
 * Creates the SQLite schema: an accounts table of name and type, and a resources table linking
 * each URI and its hash to an account id.
 */
package org.dmfs.android.syncutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class SyncDatabaseHelper extends SQLiteOpenHelper
{
	SyncDatabaseHelper(Context context, String databaseName)
	{
		super(context, databaseName, null, 1);
	}


	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE accounts ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type TEXT,"
			+ "name TEXT);");

		db.execSQL("CREATE TABLE resources ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "account INTEGER,"
			+ "uri_hash INTEGER,"
			+ "uri TEXT);");

		// Each account can hold a given URI only once, so inserting the same account and URI pair
		// again fails.
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON resources ( account, uri )");
	}


	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// nothing to upgrade yet
	}
}
