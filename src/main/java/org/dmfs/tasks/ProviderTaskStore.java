package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.contacts.ContactBatch;
import org.dmfs.xml.DataKey;
import org.dmfs.logging.Logger;

import external.android.provider.TaskLists;
import external.android.provider.Tasks;

/**
 * Wrapper around the TasksProvider
 * 
 */
public final class ProviderTaskStore implements TaskStore
{


	/**
	 * Context, resolver and both URIs are fixed at construction; the account and authority never
	 * change for a store instance.
	 */
	private final Context context;
	private final ContentResolver resolver;

	private final Uri tasksUri;
	private final Uri listsUri;

	/**
	 * Receives list operations directly and the operations of tasks handed out by getTask; it is
	 * replaced by a new batch once it grows past 200 operations.
	 */
	private ContactBatch batch;
	private final String accountName;
	private final String accountType;
	/**
	 * Full batches that still need to be committed.
	 */
	private Set<ContactBatch> pendingBatches;

	private long timestamp;

	/**
	 * Always null in the shown code.
	 */
	private Set excludedIds;

	/**
	 * Whether this store did modify the data.
	 */
	private boolean changed;

	/*
	 * columns to load for a task
	 */
	private final static String PROJECTION[] = new String[] { "_id", "class", "_deleted", "_dirty", "task_color", "completed", "created", "last_modified", "description",
		"dtstart", "due", "duration", "exdate", "rdate", "rrule", "list_id", "is_allday", "location", "original_instance_sync_id", "original_instance_time",
		"percent_complete", "status", "priority", "_sync_id", "sync_version", "title", "tz", "organizer", "original_instance_allday", "original_instance_id" };

    /*
     * columns to load for a task, including the "pinned" column
     */
    private final static String PROJECTION_PINNED[] = new String[] { "_id", "class", "_deleted", "_dirty", "task_color", "completed", "created", "last_modified", "description",
            "dtstart", "due", "duration", "exdate", "rdate", "rrule", "list_id", "is_allday", "location", "original_instance_sync_id", "original_instance_time",
            "percent_complete", "status", "priority", "_sync_id", "sync_version", "title", "tz", "organizer", "original_instance_allday", "original_instance_id",
            "pinned" };

    /**
     * Whether the Task provider supports our custom "pinned" column
     */
    private boolean pinnedSupported;

	/**
	 * Projection used to iterate exceptions.
	 */
	private final static String[] ID_PROJECTION = new String[] { "_id", "_sync_id", "sync_version", "_deleted", "_dirty", "list_id", "original_instance_sync_id",
		"original_instance_id" };

	/**
	 * The projection currently used by this store.
	 */
	private final String[] projection;


	/**
	 * Field order matters here: authority must be set before the URIs and the batch are built, and
	 * the resolver and tasksUri must exist before hasPinnedColumn runs its query.
	 */
	public ProviderTaskStore(Context context, String accountName, String accountType, String authority)
	{
		this.changed = false;
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;
		this.authority = authority;
		resolver = this.context.getContentResolver();
		// Both URIs carry the account and the sync adapter flag, so every query and operation made
		// through them acts on behalf of this account as its sync adapter.
		listsUri = TaskLists.getTaskListsUri(this.authority).buildUpon()
			.appendQueryParameter("account_name", this.accountName)
			.appendQueryParameter("account_type", this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
		tasksUri = Tasks.getTasksUri(this.authority).buildUpon()
			.appendQueryParameter("account_name", this.accountName)
			.appendQueryParameter("account_type", this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		this.batch = new ContactBatch(resolver, this.authority);
		this.pendingBatches = new LinkedHashSet<ContactBatch>();
		this.excludedIds = null;

		// Probed once per store, so the projection stays fixed for the store's whole lifetime.
		this.pinnedSupported = hasPinnedColumn();
		this.projection = pinnedSupported ? PROJECTION_PINNED : PROJECTION;
	}


	/**
	 * Visits the exceptions of a given task in a given list.
	 * 
	 * @param listId
	 *            The list id to search for exceptions. This is used to optimize the query.
	 * @param originalId
	 *            The id of the original instance.
	 * @param visitor
	 *            {@link CursorVisitor} instance to read the task data.
	 * @return <code>true</code> if the query returned a result set.
	 */
	private boolean visitInstances(long listId, long originalId, CursorVisitor visitor)
	{
		// Every matching row goes to readRow. An empty result still returns true; only a null
		// cursor returns false.
		Cursor cursor = resolver.query(tasksUri, projection, "list_id=" + listId + " and original_instance_id=" + originalId, null, null);
		if (cursor == null)
		{
			return false;
		}
		else
		{
			try
			{
				while (cursor.moveToNext())
				{
					// read the event with the cursor visitor
					visitor.readRow(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
			return true;
		}
	}


	public static void doNothing()
	{
	}


	public final void renameList(long listId, String name)
	{
		// Like the other list operations, this only queues into the current batch and never starts
		// a new one; nothing is written until flushBatches.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		builder.withValue("list_name", name);
		batch.add(builder.build());
	}


	/**
	 * Disables sync and visibility of the given list.
	 */
	public final void disableList(long listId)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		builder.withValue("sync_enabled", 0);
		builder.withValue("visible", 0);
		batch.add(builder.build());
	}


	public final void clearSyncData(long listId)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		// sync8 holds the serialized pending operations that getLists reads back.
		builder.withValue("sync8", null);
		batch.add(builder.build());
	}


	public final void deleteList(long listId)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		batch.add(builder.build());
	}


	/**
	 * Visits all entity id, version and dirty flag of the given list.
	 * 
	 * @param listId
	 *            The id of the list to visit
	 * @param visitor
	 *            {@link CursorVisitor} to read the data.
	 */
	public final void visitListTasks(long listId, CursorVisitor visitor)
	{
		// The visitor reads the whole task from each row, so the full projection is queried. Top-level
		// tasks are visited directly; exceptions whose original was not seen as a top-level row are
		// followed up afterwards.
		Cursor cursor = resolver.query(tasksUri, projection, "list_id=" + listId, null, null);
		if (cursor != null)
		{
			// the events row ids to query later
			final Set<Long> openEvents = new HashSet<Long>();
			// the row ids of existing top events
			final Set<Long> existingTopEvents = new HashSet<Long>();
			try
			{
				int originalInstanceIdIndex = cursor.getColumnIndex("original_instance_id");
				int idIndex = cursor.getColumnIndex("_id");
				while (cursor.moveToNext())
				{
					Long rowId = cursor.getLong(idIndex);
					// Read before the null check but only used when the column is not null.
					Long originalInstanceId = cursor.getLong(originalInstanceIdIndex);
					if (cursor.isNull(originalInstanceIdIndex))
					{
						existingTopEvents.add(rowId);
						visitor.readRow(cursor);
						// also remove from open events if we might have seen an exception of that event
						openEvents.remove(rowId);
					}
					else if (!existingTopEvents.contains(originalInstanceId))
					{
						// A Set, so each original is queried at most once however many exceptions
						// point to it.
						openEvents.add(originalInstanceId);
					}
				}
			}
			finally
			{
				cursor.close();
			}
			// query remaining event and add them to the visitor
			for (Iterator<Long> iterator = openEvents.iterator(); iterator.hasNext();)
			{
				// One extra query for each original whose exceptions were found without the
				// original itself.
				visitInstances(listId, iterator.next(), visitor);
			}
		}
	}


	@Override
	public final boolean visitTask(long id, CursorVisitor visitor)
	{
		// Only the first row is passed, and to readFields rather than readRow. The method returns
		// true even when no row matched.
		Cursor cursor = resolver.query(tasksUri, projection, "_id=" + id,
			null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToNext())
				{
					visitor.readFields(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
			return true;
		}
		return false;
	}


	@Override
	public final boolean visitOriginalInstance(long originalId, CursorVisitor visitor)
	{
		// No list filter here, unlike visitInstances, so exceptions in every list of the account
		// are passed.
		Cursor cursor = resolver.query(tasksUri, projection, "original_instance_id=" + originalId, null, null);
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					visitor.readFields(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
			return true;
		}
		return false;
	}


	/**
	 * Check whether the Tasks provider supports a column named "pinned" by querying that column for the task with id 0. If this works but doesn't
	 * find any rows we're good.
	 */
	private boolean hasPinnedColumn()
	{
		Cursor c = null;

		try
		{
			// A provider without the column fails on the projection itself; _id 0 is expected to
			// match no row. Any exception counts as a missing column.
			c = resolver.query(tasksUri, new String[] { "pinned" }, "_id=0", null, null);
			if (c == null)
			{
				// something weird is going on. We're better off without the pinned column.
				return false;
			}
			c.moveToFirst();
			Logger.info("org.dmfs.tasks.TaskManager", "pinned column is be PRESENT");
			return true;
		}
		catch (Exception e)
		{
			Logger.info("org.dmfs.tasks.TaskManager", "pinned column is MISSING");
			return false;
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
	 * Get the current batch. This returns a new batch if the current one contains more than 200 items already.
	 * 
	 * @return The current batch to use.
	 */
	private ContactBatch currentBatch()
	{
		// Checked only when a task is handed out. A TaskEditor created earlier keeps its batch, so a
		// batch can grow well past 200 before it is rotated out.
		if (batch.size() > 200)
		{
			pendingBatches.add(batch);
			batch = new ContactBatch(resolver, authority);
		}
		return batch;
	}


	@Override
	public final TaskEditor getTask(long id)
	{
		// Uses the timestamp last passed to setTimestamp, or 0 if it was never set.
		return new TaskEditor(authority, accountName, accountType, id, timestamp, currentBatch());
	}


	@Override
	public final TaskEditor getTask(String syncId)
	{
		return new TaskEditor(authority, accountName, accountType, syncId, timestamp, currentBatch());
	}


	public final void insertList(String listName, String syncId, int listColor, boolean syncEnabled)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(listsUri);

		// insert operation
		builder.withValue("account_type", accountType);
		builder.withValue("account_name", accountName);
		builder.withValue("list_owner", accountName);
		builder.withValue("sync_enabled", syncEnabled ? 1 : 0);
		// A list is visible exactly when sync is enabled, both on insert and in disableList.
		builder.withValue("visible", syncEnabled ? 1 : 0);
		builder.withValue("list_access_level", 10);
		builder.withValue("_sync_id", syncId);
		builder.withValue("list_name", listName);
		builder.withValue("list_color", listColor);
		batch.add(builder.build());
	}


	public final void setListColor(long listId, int listColor)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		builder.withValue("list_color", listColor);
		batch.add(builder.build());
	}


	public final void markSynced(long listId, String syncVersion)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		builder.withValue("sync_version", syncVersion);
		// Clearing _dirty marks the list as matching the server at syncVersion.
		builder.withValue("_dirty", 0);
		batch.add(builder.build());
	}


	/**
	 * Returns the task lists of this account.
	 * 
	 * @return An array of {@link TaskList} instances, empty if the query failed.
	 */
	public final TaskList[] getLists() throws IOException
	{
		// The getters below read by position, so this projection's order must not change without
		// updating them.
		Cursor cursor = resolver.query(listsUri,
			new String[] { "_id", "_sync_id", "sync_version", "sync_enabled", "list_color", "list_name", "_dirty", "sync8" },
			"account_name=? AND account_type=?", new String[] { accountName, accountType }, null);
		if (cursor == null)
		{
			return new TaskList[0];
		}
		try
		{
			// Sized from getCount, so the array is filled exactly when the cursor yields every
			// counted row.
			TaskList[] lists = new TaskList[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext())
			{
				lists[i] = new TaskList(this, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1, cursor.getInt(4),
					cursor.getString(5), cursor.getInt(6) > 0, new PendingOperations().parse(DataKey.DEFAULT, cursor.getBlob(7)));
				i++;
			}
			return lists;
		}
		finally
		{
			cursor.close();
		}
	}

	private String authority;


	@Override
    public final boolean supportsPinned()
	{
		return pinnedSupported;
	}


	@Override
	public final boolean hasPendingChanges(long listId, long originalId)
	{
		// Only exceptions of originalId are counted; the original row's own dirty or deleted state
		// is ignored.
		Cursor cursor = resolver.query(tasksUri, ID_PROJECTION, "list_id=" + listId + " and original_instance_id=" + originalId + " and (_dirty=1 or _deleted=1)",
			null, null);
		if (cursor != null)
		{
			try
			{
				return cursor.getCount() > 0;
			}
			finally
			{
				cursor.close();
			}
		}
		return false;
	}


	public final boolean flushBatches()
	{
		// Pending batches are committed in the order they were rotated out; the current batch is
		// always committed last.
		Iterator<ContactBatch> iterator = pendingBatches.iterator();
		while (iterator.hasNext())
		{
			// Non-short-circuit |= so every batch is committed even after one has already reported
			// a change.
			changed |= iterator.next().commit();
		}
		pendingBatches.clear();

		changed |= batch.commit();

		// Reports changes from every flush since the last resetChanged, not just from this call.
		return changed;
	}


	public final void resetChanged()
	{
		this.changed = false;
	}


	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
}
