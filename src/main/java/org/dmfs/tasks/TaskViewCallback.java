/*
 * Host activity callbacks for closing the shown task or editing it.
 */
package org.dmfs.tasks;

import android.net.Uri;

import org.dmfs.tasks.model.ContentSet;

public interface TaskViewCallback
{
	void onTaskClosed();


	void onTaskChanged(Uri uri, ContentSet result);
}
