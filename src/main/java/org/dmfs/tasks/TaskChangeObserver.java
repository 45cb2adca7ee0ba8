/*
 * Reloads the detail fragment's ContentSet whenever the observed task URI reports a change.
 */
package org.dmfs.tasks;

import android.database.ContentObserver;

final class TaskChangeObserver extends ContentObserver
{
	final TaskViewDetailFragment fragment;


	TaskChangeObserver(TaskViewDetailFragment fragment)
	{
		// With a null handler, onChange runs on whatever thread delivers the notification.
		super(null);
		this.fragment = fragment;
	}


	@Override
	public void onChange(boolean selfChange)
	{
		if (fragment.values != null)
		{
			fragment.values.update(fragment.context, TaskViewDetailFragment.updateListener);
		}
	}
}
