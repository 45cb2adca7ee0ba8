package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;

import external.android.provider.Events;
import external.android.provider.ExtendedProperties;
import external.android.provider.ProviderFlags;
import external.android.provider.SyncColumns;

import org.dmfs.contacts.ContactBatch;
import org.dmfs.logging.Logger;

/**
 * Editor for an event entity. This class allows to add, modify and delete events.
 */

public final class EventEditor
{

	/**
	 * The id of the edited event, -1 if unknown.
	 */
	private final long eventId;
	/**
	 * The id of the calendar of the event.
	 */
	private final long calendarId;

	/**
	 * Index of this editor's insert in the batch, or -1 while there is none. Later operations
	 * use it to target the row inserted earlier in the same batch.
	 */
	private int backReference = -1;
	/**
	 * The source of the event to update if its id is unknown.
	 */
	private String sourceId = null;

	/**
	 * The currently pending operation.
	 */
	private ContentProviderOperation.Builder operation;
	/**
	 * Whether the pending operation is an insert.
	 */
	private boolean inserting = false;

	/**
	 * The batch this editor belongs to.
	 */
	protected final ContactBatch batch;

	/**
	 * The account of the calendar.
	 */
	private final String accountName;
	private final String accountType;

	private final Uri eventsUri;
	private final Uri extendedPropertiesUri;


	/**
	 * eventId is the row id of an existing event; -1 means there is none.
	 */
	protected EventEditor(String account, String accountType, long eventId, long calendarId, ContactBatch batch)
	{
		this.batch = batch;
		this.accountName = account;
		this.accountType = accountType;

		// eventsUri addresses the events table and extendedPropertiesUri the extended-properties table. Both
		// carry the account and caller_is_syncadapter, which mark the calls as sync-adapter writes
		// for that account.
		eventsUri = Events.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, accountName)
			.appendQueryParameter(SyncColumns.ACCOUNT_TYPE, accountType).appendQueryParameter("caller_is_syncadapter", "true").build();

		extendedPropertiesUri =
			ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, accountName)
				.appendQueryParameter(SyncColumns.ACCOUNT_TYPE, accountType)
				.appendQueryParameter("caller_is_syncadapter", "true").build();

		this.calendarId = calendarId;
		this.eventId = eventId;
	}


	public EventEditor(String account, String accountType, String sourceId, long calendarId, ContactBatch batch)
	{
		// The id is unknown, so the event is selected by its source until a back reference exists.
		this(account, accountType, -1, calendarId, batch);
		this.sourceId = sourceId;
	}


	private Uri getExtendedPropertyUri(long id)
	{
		return ContentUris.withAppendedId(extendedPropertiesUri, id);
	}


	/**
	 * Add an extended property to the edited event.
	 * 
	 * @param key
	 *            The name of the extended property
	 * @param value
	 *            The value of the extended property
	 */
	public final long insertExtra(String key, String value)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(extendedPropertiesUri);
		// event_id comes from the known id, or else from the result of an earlier batch operation.
		// If neither exists, it is left out.
		if (eventId != -1)
		{
			op.withValue("event_id", eventId);
		}
		else if (backReference != -1)
		{
			op.withValueBackReference("event_id", backReference);
		}
		op.withValue("name", key);
		op.withValue("value", value);
		batch.add(op.build());
		return -1;
	}


	/**
	 * is used to create a CPO that deletes the event with its eventId.
	 * 
	 * @return the builder for the operation
	 * @throws IOException
	 */
	public final ContentProviderOperation.Builder buildDelete() throws IOException
	{
		Logger.info("org.dmfs.calendar.EventEditor", "removing event from db " + eventId);
		operation = ContentProviderOperation.newDelete(eventsUri).withYieldAllowed(true);
		if (eventId != -1)
		{
			operation.withSelection("_id=?", new String[] { String.valueOf(eventId) });
		}
		else if (backReference != -1)
		{
			// The "-1" placeholder at selection argument 0 is replaced by the result of the
			// operation at backReference.
			operation.withSelection("_id=?", new String[] { "-1" });
			operation.withSelectionBackReference(0, backReference);
		}
		else
			throw new IOException("No contact to update set!");
		return operation;
	}


	/**
	 * Creates an insert operation for a new event.
	 * 
	 * @param serverId
	 *            The source of the event, may be <code>null</code>.
	 * @param title
	 *            The title of the event.
	 * @return the builder for the operation
	 */
	public final ContentProviderOperation.Builder buildInsert(String serverId, final String title, boolean isActiveSync) throws IOException
	{
		// Insert is allowed only while the editor has no target; otherwise an IOException is
		// thrown.
		if (eventId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}
		operation = ContentProviderOperation.newInsert(eventsUri).withYieldAllowed(true);
		inserting = true;

		// The account columns are written only to the legacy provider, the new one takes them from the calendar.
		if (ProviderFlags.IS_LEGACY)
		{
			operation.withValue(Events.ACCOUNT_TYPE, accountType);
			operation.withValue(Events.ACCOUNT_NAME, accountName);
		}
		if (serverId != null)
		{
			// ActiveSync events keep their id in ORIGINAL_SYNC_ID, and all others use _sync_id.
			operation.withValue(isActiveSync ? Events.ORIGINAL_SYNC_ID : "_sync_id", Base64.encodeToString(
				serverId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		}
		operation.withValue(Events.ETAG, title);
		operation.withValue("calendar_id", calendarId);
		// DIRTY is written as 0 so that the sync's own write does not appear to be a local change.
		operation.withValue(Events.DIRTY, 0);
		return operation;

	}


	/**
	 * Deletes the extended property with the given id.
	 */
	public final void deleteExtra(long id)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(getExtendedPropertyUri(id));
		batch.add(op.build());
	}


	/**
	 * Updates the extended property with the given id.
	 */
	public final void updateExtra(long id, String key, String value)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(getExtendedPropertyUri(id));
		op.withValue("name", key);
		op.withValue("value", value);
		batch.add(op.build());
	}


	/**
	 * Creates an update operation for the event, selected by its id, a back reference or its source.
	 */
	public final ContentProviderOperation.Builder buildUpdate(String serverId, String title, boolean isActiveSync) throws IOException
	{
		if (eventId != -1)
		{
			Logger.info("org.dmfs.calendar.EventEditor", "update by id " + eventId + " " + serverId);
			operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(eventsUri, eventId)).withYieldAllowed(true);
		}
		else if (backReference != -1)
		{
			operation = ContentProviderOperation.newUpdate(eventsUri).withYieldAllowed(true);
			operation.withSelection("_id=?", new String[] { "-1" });
			operation.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(this.sourceId))
		{
			operation = ContentProviderOperation.newUpdate(eventsUri).withYieldAllowed(true);
			Logger.info("org.dmfs.calendar.EventEditor", "update by source");

			// The row is selected by the source it is known by, serverId may be a new one.
			operation.withSelection((isActiveSync ? Events.ORIGINAL_SYNC_ID : "_sync_id") + "=?",
				new String[] { Base64.encodeToString(sourceId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) });
		}
		else
			throw new IOException("No event to update set!");
		// An empty serverId or title leaves that column unchanged.
		if (!TextUtils.isEmpty(serverId))
		{
			operation.withValue(isActiveSync ? Events.ORIGINAL_SYNC_ID : "_sync_id", Base64.encodeToString(
				serverId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		}
		if (!TextUtils.isEmpty(title))
		{
			operation.withValue(Events.ETAG, title);
		}
		operation.withValue(Events.DIRTY, 0);
		return operation;
	}


	/**
	 * Adds the pending operation to the batch.
	 */
	public final void commit()
	{
		// Must follow a build call, because operation is null before one is made.
		batch.add(operation.build());
		// Only an insert yields the id of the event, an update or delete yields a row count.
		if (inserting)
		{
			backReference = batch.size() - 1;
			inserting = false;
		}
	}


	public final int getBackReference()
	{
		return backReference;
	}

}
