/*
 * Lists the task column names and resolves the tasks URI for a provider authority through the
 * shared AuthorityCache.
 */
package external.android.provider;

import android.net.Uri;

public final class Tasks implements TaskColumns
{

	public static final String taskColumns[] = new String[] { "_dirty", "sync1", "sync2", "sync3", "sync4", "sync5", "sync6", "sync7", "sync8",
			"_sync_id", "sync_version" };

	public static final Uri getTasksUri(String provider)
	{
		return AuthorityCache.getAuthorityUris(provider).getPathUri("tasks");
	}

}
