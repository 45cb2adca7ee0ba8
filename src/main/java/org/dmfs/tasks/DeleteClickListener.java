/*
 * Positive button of the delete dialog: it deletes the shown task's content and then tells the
 * host activity to close the task.
 */
package org.dmfs.tasks;

import android.content.DialogInterface;

final class DeleteClickListener implements DialogInterface.OnClickListener
{
	final TaskViewDetailFragment fragment;


	DeleteClickListener(TaskViewDetailFragment fragment)
	{
		this.fragment = fragment;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		fragment.values.delete(fragment.context);
		fragment.callback.onTaskClosed();
	}
}
