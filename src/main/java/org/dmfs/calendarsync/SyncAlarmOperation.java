package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.contacts.ContactBatch;

import external.android.provider.Reminders;
import external.android.provider.SyncColumns;

/**
 * Wrapper for content provider operations working with the reminders table.
 * 
 * 
 */
public final class SyncAlarmOperation
{

	private final ContactBatch batch;
	private final Uri uri;
	private final long eventId;

	private ContentProviderOperation.Builder builder;
	private int insertedRowIndex = -1;
	private int eventRefIndex = -1;
	private long rowId;

	SyncAlarmOperation(String accountName, String accountType, long eventId, ContactBatch operations)
	{
		this.batch = operations;
		// Calendar provider writes flagged as coming from a sync adapter must carry the account
		// name and type as query parameters, so all three are attached.
		this.uri = Reminders.CONTENT_URI.buildUpon()
				.appendQueryParameter(SyncColumns.accountNameColumn, accountName)
				.appendQueryParameter(SyncColumns.accountTypeColumn, accountType)
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.eventId = eventId;
		this.rowId = -1;
	}

	protected SyncAlarmOperation(String accountName, String accountType, long eventId, ContactBatch operations, byte unused)
	{
		this(accountName, accountType, eventId, operations);
	}

	/**
	 * Once set, inserts take event_id from the result of the batch operation at this index, not
	 * from eventId.
	 */
	protected void setEventBackReference(int eventBackRefIndex)
	{
		eventRefIndex = eventBackRefIndex;
	}

	protected void setRowId(long rowId)
	{
		this.rowId = rowId;
	}

	/**
	 * Build an insert ContentProviderOperation into builder. The builder still needs to be added to the batch list after all
	 * attributes are set.
	 * 
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder buildInsert(int minutes, int method) throws IOException
	{
		// A pending row id means a delete is expected first. buildDelete resets rowId to -1, which
		// enables delete-then-insert.
		if (rowId != -1)
		{
			throw new IOException("reference already set");
		}
		builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

		if (eventRefIndex == -1)
		{
			builder.withValue("event_id", eventId);
		}
		else
		{
			builder.withValueBackReference("event_id", eventRefIndex);
		}
		builder.withValue("minutes", minutes);
		builder.withValue("method", method);

		return builder;
	}

	/**
	 * Build delete operation and put it into 'builder'. It's the responsibility on the caller to call 'addToBatch()' later.
	 */
	public ContentProviderOperation.Builder buildDelete() throws IOException
	{
		builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		// A known rowId is deleted directly. Otherwise the row produced by the last added
		// operation is targeted, and the "-1" argument is replaced by that back reference when the
		// batch is applied.
		if (rowId != -1)
		{
			builder.withSelection("_id=?", new String[] { String.valueOf(rowId) });
		}
		else if (insertedRowIndex != -1)
		{
			builder.withSelection("_id=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, insertedRowIndex);
		}
		else
		{
			throw new IOException("No alarm to remove set!");
		}
		// Reset so that a following buildInsert does not throw.
		rowId = -1;
		return builder;
	}

	/**
	 * Add builder operation to the batch. This also records the index in the batch list, which is later used as back reference.
	 */
	public void addToBatch()
	{
		batch.add(builder.build());
		// Records the index of every added operation, deletes included. After adding to a batch of
		// 4, the index is 4.
		insertedRowIndex = batch.size() - 1;
	}
}
