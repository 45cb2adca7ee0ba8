/*
 * Plugs the tasks provider into AuthorityService: the settings of an entity URI go through a
 * TaskContentBinder, the sync of an authority through a TaskSyncBinder.
 */
package org.dmfs.android.authorityservices;

import android.net.Uri;

import org.dmfs.caldav.lib.TaskContentBinder;
import org.dmfs.caldav.lib.TaskSyncBinder;

/**
 * An {@link AuthorityService} for the tasks provider.
 */
public class TaskAuthorityService extends AuthorityService
{
	@Override
	protected final DataBinder createSettingsBinder(final Uri uri)
	{
		return new TaskContentBinder(this, uri);
	}


	@Override
	protected final SyncBinder createSyncBinder(final String authority)
	{
		return new TaskSyncBinder(authority);
	}
}
