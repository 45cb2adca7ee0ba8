package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.contacts.ContactBatch;

import external.android.provider.Tasks;

/**
 * Editor for one row of the tasks table: builds its insert, update or delete operation into the batch of the store. Values are set on the returned
 * builder before {@link #commit()} adds the operation to the batch.
 */
public final class TaskEditor
{
	/**
	 * The row id of the task, -1 for a task that has no row yet.
	 */
	private final long rowId;

	/**
	 * The id of the list new tasks are inserted into.
	 */
	private final long listId;

	private final Uri tasksUri;

	private final ContactBatch batch;

	/**
	 * The pending operation.
	 */
	private ContentProviderOperation.Builder operation;


	public TaskEditor(String authority, String accountName, String accountType, long rowId, long listId, ContactBatch batch)
	{
		this.rowId = rowId;
		this.listId = listId;
		this.batch = batch;
		tasksUri = Tasks.getTasksUri(authority).buildUpon().appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
	}


	/**
	 * An editor for a task that has no row yet.
	 */
	public TaskEditor(String authority, String accountName, String accountType, String syncId, long listId, ContactBatch batch)
	{
		this(authority, accountName, accountType, -1, listId, batch);
	}


	private Uri rowUri() throws IOException
	{
		if (rowId == -1)
		{
			throw new IOException("no task row to edit");
		}
		return tasksUri.buildUpon().appendEncodedPath(Long.toString(rowId)).build();
	}


	/**
	 * Sets the sync id and version and marks the row in sync. An instance carries the sync id of its original.
	 */
	private ContentProviderOperation.Builder withSyncValues(String syncId, String syncVersion, boolean isInstance)
	{
		operation.withValue(isInstance ? "original_instance_sync_id" : "_sync_id", syncId);
		operation.withValue("sync_version", syncVersion);
		operation.withValue("_dirty", 0);
		return operation;
	}


	public ContentProviderOperation.Builder insert(String syncId, String syncVersion, boolean isInstance) throws IOException
	{
		if (rowId != -1)
		{
			throw new IOException("task " + rowId + " exists already");
		}
		operation = ContentProviderOperation.newInsert(tasksUri).withValue("list_id", listId);
		return withSyncValues(syncId, syncVersion, isInstance);
	}


	public ContentProviderOperation.Builder update(String syncId, String syncVersion, boolean isInstance) throws IOException
	{
		operation = ContentProviderOperation.newUpdate(rowUri());
		return withSyncValues(syncId, syncVersion, isInstance);
	}


	public ContentProviderOperation.Builder delete() throws IOException
	{
		operation = ContentProviderOperation.newDelete(rowUri());
		return operation;
	}


	/**
	 * Adds the pending operation to the batch.
	 */
	public void commit()
	{
		if (operation != null)
		{
			batch.add(operation.build());
			operation = null;
		}
	}
}
