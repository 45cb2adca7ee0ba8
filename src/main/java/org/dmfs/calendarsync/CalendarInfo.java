package org.dmfs.calendarsync;

import org.dmfs.android.authorityservices.operations.PendingOperations;

/**
 * A calendar. This class is similar to a struct. It's immutable so the fields can be accessed directly.
 */
public final class CalendarInfo
{
	/**
	 * The id of the calendar.
	 */
	public final long id;

	/**
	 * The URL of the calendar collection (its sync id).
	 */
	public final String url;

	/**
	 * Whether this calendar is enabled.
	 */
	public final boolean enabled;

	/**
	 * The colour of this calendar.
	 */
	public final int color;

	/**
	 * The {@link CalendarSyncClient} this calendar belongs to.
	 */
	final CalendarSyncClient owner;

	/**
	 * The properties of the calendar.
	 */
	public final ResourceProperties properties;

	/**
	 * Changes of the calendar's properties that wait to be sent to the server.
	 */
	public final PendingOperations pendingOperations;

	public final String displayName;
	public final String ownerAccount;

	/**
	 * The sync token or CTag of the last successful sync.
	 */
	public final String syncToken;


	/**
	 * enabled is taken from the synchronizable argument.
	 */
	CalendarInfo(CalendarSyncClient owner, long id, String url, String displayName, boolean synchronizable, int color, String ownerAccount,
		String serializedProperties, PendingOperations pendingOperations, String syncToken)
	{
		this.owner = owner;
		this.id = id;
		this.url = url;
		this.displayName = displayName;
		enabled = synchronizable;
		this.color = color;
		this.ownerAccount = ownerAccount;
		// The properties object is built from the serializedProperties string once, at construction.
		properties = new ResourceProperties(serializedProperties);
		this.pendingOperations = pendingOperations;
		this.syncToken = syncToken;
	}
}
