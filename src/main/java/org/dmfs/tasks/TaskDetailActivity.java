package org.dmfs.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.dmfs.tasks.model.ContentSet;

/**
 * An example host of {@link TaskViewDetailFragment}: shows the task whose content Uri is the intent's data, closes when the task is
 * closed and hands a task to edit on to the activity that edits it.
 */
public class TaskDetailActivity extends FragmentActivity implements TaskViewCallback
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
		{
			TaskViewDetailFragment fragment = new TaskViewDetailFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
			fragment.setTaskUri(getIntent().getData());
		}
	}


	@Override
	public void onTaskClosed()
	{
		finish();
	}


	@Override
	public void onTaskChanged(Uri uri, ContentSet result)
	{
		startActivity(new Intent(Intent.ACTION_EDIT, uri));
	}
}
