package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.contacts.ContactBatch;

import external.android.provider.Attendees;
import external.android.provider.SyncColumns;

/**
 * Wrapper for content provider operations working with the attendees table.
 * 
 * 
 */
public final class SyncAttendeeOperation
{

	private final ContactBatch batch;
	private final Uri uri;
	private final long eventId;

	private ContentProviderOperation.Builder builder;
	private int insertedRowIndex = -1;
	private int eventRefIndex = -1;
	private long rowId;

	SyncAttendeeOperation(String accountName, String accountType, long eventId, ContactBatch operations)
	{
		this.batch = operations;
		// Calendar provider writes flagged as coming from a sync adapter must carry the account
		// name and type as query parameters.
		this.uri = Attendees.CONTENT_URI.buildUpon()
				.appendQueryParameter(SyncColumns.accountNameColumn, accountName)
				.appendQueryParameter(SyncColumns.accountTypeColumn, accountType)
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.eventId = eventId;
		this.rowId = -1;
	}

	protected SyncAttendeeOperation(String accountName, String accountType, long eventId, ContactBatch operations, byte unused)
	{
		this(accountName, accountType, eventId, operations);
	}

	/**
	 * Once set, inserts take event_id from the result of the batch operation at this index.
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
	public ContentProviderOperation.Builder buildInsert() throws IOException
	{
		// A pending row id means a delete is expected first. buildDelete resets rowId to -1.
		if (rowId != -1)
		{
			throw new IOException("reference already set");
		}
		// Only event_id is set here. The caller adds the attendee columns before addToBatch.
		builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

		if (eventRefIndex == -1)
		{
			builder.withValue("event_id", eventId);
		}
		else
		{
			builder.withValueBackReference("event_id", eventRefIndex);
		}

		return builder;
	}

	/**
	 * Build delete operation and put it into 'builder'. It's the responsibility on the caller to call 'addToBatch()' later.
	 */
	public ContentProviderOperation.Builder buildDelete() throws IOException
	{
		builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		// A known rowId is deleted directly. Otherwise the row from the last added operation is
		// targeted through a back reference that replaces "-1" when the batch is applied.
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
			throw new IOException("No attendee to remove set!");
		}
		// Reset so that the insert following a delete does not throw.
		rowId = -1;
		return builder;
	}

	/**
	 * Add builder operation to the batch. This also records the index in the batch list, which is later used as back reference.
	 */
	public void addToBatch()
	{
		batch.add(builder.build());
		// Points at the most recently added operation, whether insert or delete.
		insertedRowIndex = batch.size() - 1;
	}
}
