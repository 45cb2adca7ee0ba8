/*
 * Lists the task-list column names and resolves the tasklists URI for a provider authority through
 * the shared AuthorityCache.
 */
package external.android.provider;

import android.net.Uri;

public final class TaskLists
{
	public static final String taskListColumns[] = new String[] { "list_access_level", "_dirty", "list_owner", "sync1", "sync2", "sync3", "sync4", "sync5",
			"sync6", "sync7", "sync8", "_sync_id", "sync_version" };

	public static final Uri getTaskListsUri(String provider)
	{
		return AuthorityCache.getAuthorityUris(provider).getPathUri("tasklists");
	}

}
