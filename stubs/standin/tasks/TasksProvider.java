package standin.tasks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the tasks provider, an app of its own on a device (authority "org.dmfs.tasks" by default), which Robolectric
 * registers: <code>Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks")</code>. An SQLite database in memory with
 * the tables "tasklists" and "tasks"; URIs <code>content://&lt;authority&gt;/&lt;table&gt;[/&lt;id&gt;]</code>.
 * <p>
 * Calls with <code>caller_is_syncadapter=true</code> (plus <code>account_name</code>, <code>account_type</code>) are the sync
 * adapter's: they see deleted tasks, delete physically and leave <code>_dirty</code> alone. Other calls are the user's: they see no
 * deleted tasks, mark what they write dirty, with the list of a task they write, and only mark tasks deleted.
 * Queries of tasks return the list's account, name and colour with each task.
 */
public final class TasksProvider extends ContentProvider
{
	private final static String TASKS = "tasks";

	private final static String LISTS = "tasklists";

	private final static String SYNC_COLUMNS = "_dirty INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, sync5 TEXT, "
		+ "sync6 TEXT, sync7 TEXT, sync8 BLOB, _sync_id TEXT, sync_version TEXT";

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onConfigure(SQLiteDatabase db)
			{
				db.setForeignKeyConstraintsEnabled(true);
			}


			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE tasklists (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
					+ "list_owner TEXT, list_name TEXT, list_color INTEGER, sync_enabled INTEGER DEFAULT 1, visible INTEGER DEFAULT 1, "
					+ "list_access_level INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")");
				db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "list_id INTEGER NOT NULL REFERENCES tasklists(_id) ON DELETE CASCADE, _deleted INTEGER DEFAULT 0, "
					+ "title TEXT, description TEXT, location TEXT, organizer TEXT, dtstart INTEGER, due INTEGER, completed INTEGER, "
					+ "created INTEGER, last_modified INTEGER, duration TEXT, tz TEXT, is_allday INTEGER DEFAULT 0, rrule TEXT, "
					+ "rdate TEXT, exdate TEXT, class INTEGER, status INTEGER DEFAULT 0, priority INTEGER DEFAULT 0, "
					+ "percent_complete INTEGER, task_color INTEGER, original_instance_sync_id TEXT, original_instance_id INTEGER, "
					+ "original_instance_time INTEGER, original_instance_allday INTEGER, pinned INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")");
				db.execSQL("CREATE VIEW task_view AS SELECT tasks.*, account_name, account_type, list_name, list_color "
					+ "FROM tasks JOIN tasklists ON tasks.list_id = tasklists._id");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter("caller_is_syncadapter"));
	}


	private static String table(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		if (path.size() > 2 || path.isEmpty() || !TASKS.equals(path.get(0)) && !LISTS.equals(path.get(0)))
		{
			throw new IllegalArgumentException("unknown URI " + uri);
		}
		return path.get(0);
	}


	/**
	 * Adds the row id of an item URI and, for the user's task calls, the exclusion of deleted tasks to the caller's selection.
	 */
	private static String where(Uri uri, String selection, List<String> args)
	{
		StringBuilder where = new StringBuilder(TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")");
		if (uri.getPathSegments().size() == 2)
		{
			where.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		if (TASKS.equals(table(uri)) && !isSyncAdapter(uri))
		{
			where.append(" AND _deleted=0");
		}
		return where.toString();
	}


	private static List<String> args(String[] selectionArgs)
	{
		return selectionArgs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(selectionArgs));
	}


	/**
	 * Marks what the user writes dirty: any task, and a list whose name, colour or pending changes (sync8) change.
	 */
	private static void markDirty(Uri uri, ContentValues values)
	{
		if (!isSyncAdapter(uri)
			&& (TASKS.equals(table(uri)) || values.containsKey("list_name") || values.containsKey("list_color") || values.containsKey("sync8")))
		{
			values.put("_dirty", 1);
		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<String> args = args(selectionArgs);
		String where = where(uri, selection, args);
		Cursor cursor = mHelper.getReadableDatabase().query(TASKS.equals(table(uri)) ? "task_view" : LISTS, projection, where,
			args.toArray(new String[args.size()]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}


	@Override
	public String getType(Uri uri)
	{
		return (uri.getPathSegments().size() == 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + "org.dmfs." + table(uri);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		values = new ContentValues(values);
		markDirty(uri, values);
		long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		values = new ContentValues(values);
		markDirty(uri, values);
		List<String> args = args(selectionArgs);
		int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection, args), args.toArray(new String[args.size()]));
		changed(uri);
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		List<String> args = args(selectionArgs);
		String where = where(uri, selection, args);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		if (TASKS.equals(table(uri)) && !isSyncAdapter(uri))
		{
			ContentValues deleted = new ContentValues();
			deleted.put("_deleted", 1);
			deleted.put("_dirty", 1);
			count = db.update(TASKS, deleted, where, args.toArray(new String[args.size()]));
		}
		else
		{
			count = db.delete(table(uri), where, args.toArray(new String[args.size()]));
		}
		changed(uri);
		return count;
	}


	/**
	 * Links exceptions to their recurring original in the same list, marks the lists of the user's dirty tasks dirty and tells the observers of the
	 * URI.
	 */
	private void changed(Uri uri)
	{
		if (TASKS.equals(table(uri)))
		{
			mHelper.getWritableDatabase().execSQL(
				"UPDATE tasks SET original_instance_id = (SELECT o._id FROM tasks o WHERE o._sync_id = tasks.original_instance_sync_id "
					+ "AND o.list_id = tasks.list_id) WHERE original_instance_sync_id IS NOT NULL");
			if (!isSyncAdapter(uri))
			{
				mHelper.getWritableDatabase().execSQL("UPDATE tasklists SET _dirty = 1 WHERE _id IN (SELECT list_id FROM tasks WHERE _dirty = 1)");
			}
		}
		Context context = getContext();
		context.getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null, !isSyncAdapter(uri));
	}
}
