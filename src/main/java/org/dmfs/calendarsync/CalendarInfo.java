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
	 * The name of the calendar.
	 */
	public final String name;

	/**
	 * Whether this calendar is enabled.
	 */
	public final boolean enabled;

	/**
	 * The flags of this calendar.
	 */
	public final int flags;

	/**
	 * The {@link CalendarSyncClient} this calendar belongs to.
	 */
	final CalendarSyncClient owner;

	/**
	 * The properties of the calendar.
	 */
	public final ResourceProperties properties;

	public final PendingOperations authority;

	public final String token;
	public final String ownerAccount;


	/**
	 * enabled is taken from the synchronizable argument.
	 */
	CalendarInfo(CalendarSyncClient owner, long id, String name, String token, boolean synchronizable, int flags, String ownerAccount,
		String url2properties, PendingOperations authority)
	{
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.token = token;
		enabled = synchronizable;
		this.flags = flags;
		this.ownerAccount = ownerAccount;
		// The properties object is built from the url2properties string once, at construction.
		properties = new ResourceProperties(url2properties);
		this.authority = authority;
	}
}
