package org.dmfs.calendarsync;

import android.accounts.Account;
import android.content.ContentProviderOperation;

import external.android.provider.SyncColumns;

/**
 * A fluent class to build and commit a calendar.
 */
public final class CalendarBuilder
{
	/**
	 * The provider that built this class.
	 */
	private final CalendarSyncClient provider;

	/**
	 * The value the provider returned on the last {@link #apply()}, initially -1.
	 */
	private long lastResultId = -1;

	/**
	 * The {@link ContentProviderOperation} this Builder will add.
	 */
	private final ContentProviderOperation.Builder builder;


	/**
	 * Create a new builder for the given provider.
	 * 
	 * @param provider
	 *            The {@link CalendarSyncClient} to add the {@link ContentProviderOperation} to.
	 * @param builder
	 *            The {@link ContentProviderOperation} to populate.
	 * @param account
	 *            The account the calendar belongs to.
	 */
	CalendarBuilder(CalendarSyncClient provider, ContentProviderOperation.Builder builder, Account account)
	{
		this.provider = provider;
		this.builder = builder;

		// Account type and name are set here, so every calendar built through this builder is tied
		// to the given account; no setter writes these two columns.
		builder.withValue(SyncColumns.ACCOUNT_TYPE, account.type);
		builder.withValue(SyncColumns.ACCOUNT_NAME, account.name);
	}


	/**
	 * Sets the calendar color, usually a ARGB value.
	 * 
	 * @param value
	 *            The calendar color, or <code>null</code> to use the default.
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setColor(Integer value)
	{
		builder.withValue(SyncColumns.CALENDAR_COLOR, value);
		return this;
	}


	/**
	 * Sets the name and the display name of the calendar.
	 * 
	 * @param value
	 *            The name.
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setName(String value)
	{
		// Both columns always receive the same value, so name and display name cannot diverge
		// through this builder.
		builder.withValue("name", value);
		builder.withValue(SyncColumns.CALENDAR_DISPLAY_NAME, value);
		return this;
	}


	/**
	 * Sets whether the events of this calendar are synced.
	 * 
	 * @param value
	 *            Whether to sync events of this calendar with the phone.
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setSyncEvents(boolean value)
	{
		// Stored as an integer column: true becomes 1, false becomes 0.
		builder.withValue("sync_events", value ? 1 : 0);
		return this;
	}


	/**
	 * Sets the calendars access level.
	 * 
	 * @param canWrite
	 *            Whether the calendar is writable.
	 * @param synchronizable
	 *            Whether the calendar is synchronizable.
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setAccessLevel(boolean canWrite, boolean synchronizable)
	{
		// Synchronizable is checked first, so a non-synchronizable calendar gets 200 even if it is
		// writable. Otherwise read-only gets 500 and writable gets 700.
		if (!synchronizable)
		{
			builder.withValue(SyncColumns.ACCESS_LEVEL, 200);
		}
		else if (!canWrite)
		{
			builder.withValue(SyncColumns.ACCESS_LEVEL, 500);
		}
		else
		{
			builder.withValue(SyncColumns.ACCESS_LEVEL, 700);
		}
		return this;
	}


	/**
	 * Builds the {@link ContentProviderOperation} and adds the operation to the {@link CalendarSyncClient}.
	 */
	public final void apply()
	{
		// The previous result id is passed in and then replaced, so repeated calls are chained.
		// The first call passes -1. Each call builds a new operation from every value set so far.
		lastResultId = provider.addBatchOperation(builder.build(), lastResultId);
	}


	/**
	 * Sets the sync id.
	 * 
	 * @param value
	 *            The new sync id.
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setSyncId(String value)
	{
		builder.withValue("_sync_id", value);
		return this;
	}


	/**
	 * Sets whether the calendar is visible.
	 * 
	 * @param value
	 *            Whether the calendar is visible.
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setVisible(boolean value)
	{
		builder.withValue(SyncColumns.VISIBLE, value ? 1 : 0);
		return this;
	}


	/**
	 * Sets the calendar owners account.
	 * 
	 * @param value
	 *            Owners account
	 * @return The CalendarBuilder for fluent interface.
	 */
	public final CalendarBuilder setOwnerAccount(String value)
	{
		builder.withValue("ownerAccount", value);
		return this;
	}
}
