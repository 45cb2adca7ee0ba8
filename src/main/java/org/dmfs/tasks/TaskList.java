package org.dmfs.tasks;

import org.dmfs.android.authorityservices.operations.PendingOperations;

/**
 * A task list of the account as read by {@link ProviderTaskStore#getLists()}.
 */
public final class TaskList
{
	public final ProviderTaskStore owner;
	public final long id;
	/**
	 * The URL of the collection, with the scheme the sync adapter stored.
	 */
	public final String url;
	/**
	 * The ctag or sync-token of the last sync.
	 */
	public final String syncTag;
	public final boolean syncEnabled;
	public final int color;
	public final String name;
	public final boolean dirty;
	/**
	 * The metadata changes waiting to be sent to the server.
	 */
	public final PendingOperations properties;


	public TaskList(ProviderTaskStore owner, long id, String url, String syncTag, boolean syncEnabled, int color, String name, boolean dirty,
		PendingOperations properties)
	{
		this.owner = owner;
		this.id = id;
		this.url = url;
		this.syncTag = syncTag;
		this.syncEnabled = syncEnabled;
		this.color = color;
		this.name = name;
		this.dirty = dirty;
		this.properties = properties;
	}
}
