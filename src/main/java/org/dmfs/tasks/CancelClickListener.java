/*
 * Cancel handler for the delete confirmation dialog; it does nothing, so cancelling deletes
 * nothing.
 */
package org.dmfs.tasks;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final TaskViewDetailFragment fragment;


	CancelClickListener(TaskViewDetailFragment fragment)
	{
		this.fragment = fragment;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
