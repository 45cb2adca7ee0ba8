/*
 * Shows one task read-only. setTaskUri builds a ContentSet for the URI, registers this fragment as
 * its change listener and a content observer, so provider changes reload it. onValuesChanged
 * retints the header, loads the account's Model asynchronously and rebuilds the TaskView once
 * values and model are present. Pending edits are persisted by saveValues on pause, on a task
 * switch and on completion. onAttach demands a TaskViewCallback host, and the URI and values
 * survive recreation through the instance-state bundle.
 */
package org.dmfs.tasks;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.tasks.model.ContentSet;
import org.dmfs.tasks.model.Model;
import org.dmfs.tasks.model.OnContentChangeListener;
import org.dmfs.tasks.model.TaskFieldAdapters;
import org.dmfs.tasks.utils.AsyncModelLoader;
import org.dmfs.tasks.utils.OnContentLoadedListener;
import org.dmfs.tasks.utils.OnModelLoadedListener;
import org.dmfs.tasks.widget.ListenableScrollView;
import org.dmfs.tasks.widget.TaskView;

/**
 * A fragment that shows the details of a task.
 * 
 */
public final class TaskViewDetailFragment extends Fragment implements OnContentChangeListener,
	OnModelLoadedListener
{
	/**
	 * Columns handled as a group: if any of them has an update, saveValues passes the whole set to
	 * ensureUpdates.
	 */
	private static final Set TIME_COLUMNS = new HashSet(Arrays.asList("due", "dtstart", "tz", "is_allday", "rrule", "rdate", "exdate"));
	/**
	 * One listener for every ContentSet.update call, also used by TaskChangeObserver.
	 */
	static final OnContentLoadedListener updateListener = TaskEditFragment.CONTENT_LOADED_LISTENER;

	/**
	 * Application context set in onAttach; the resolver and loader calls here all use it.
	 */
	Context context;

	private int listColor;

	/**
	 * Content of the shown task, or null when none is shown; the dialog and observer helpers read
	 * it directly.
	 */
	ContentSet values;

	private View headerView;

	TaskViewCallback callback;

	Uri taskUri;

	private Model accountTypeInfo;

	private TaskView taskView;

	/**
	 * Last seen status, -1 until one is known; onValuesChanged compares against it to decide
	 * whether the menu must be rebuilt.
	 */
	private int lastState = -1;

	private ListenableScrollView scrollView;

	private ViewGroup container;

	/**
	 * Registered for the task URI in setTaskUri and onCreateView, and unregistered in setTaskUri
	 * and onDestroyView.
	 */
	private final ContentObserver observer = new TaskChangeObserver(this);


	/**
	 * Tints the action bar from the list color by scroll fraction; does nothing below Honeycomb or
	 * without a header.
	 */
	@SuppressLint("NewApi")
	void applyScrollTint(float overlay)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && headerView != null)
		{
			// A zero bar height makes 0/0, which counts as unscrolled.
			if (Float.isNaN(overlay))
			{
				overlay = 0;
			}

			overlay = Math.max(0, Math.min(overlay, 1));
			// The 1.5 power slows the change near the top: 0.25 becomes 0.125.
			overlay = (float) Math.pow(overlay, 1.5);

			float[] hsv = new float[3];
			Color.colorToHSV(listColor, hsv);
			// Brightness drops to half at the top and to three quarters when fully scrolled.
			hsv[2] *= 0.5 + 0.25 * overlay;
			// Alpha runs from 127 at overlay 0 to 255 at 1; overlay 0.125 gives 0.5625 * 255, cast
			// to 143.
			int color = Color.HSVToColor((int) ((0.5 + 0.5 * overlay) * 255), hsv);

			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);

			// The header keeps the untinted list color.
			headerView.setBackgroundColor(listColor);

		}
	}


	/**
	 * Writes pending edits only if there are updates and the fragment is attached; otherwise they
	 * stay in values.
	 */
	private void saveValues()
	{
		FragmentActivity activity = getActivity();
		if (values != null && values.hasUpdates() && activity != null)
		{
			if (values.hasAnyUpdate(TIME_COLUMNS))
			{
				values.ensureUpdates(TIME_COLUMNS);
			}
			values.persist(activity);
		}
	}


	/**
	 * Replaces the content with a new TaskView bound to the current values and model; the old view
	 * is unbound first. Does nothing before the view exists or after detach.
	 */
	private void rebuildTaskView()
	{
		Activity activity = getActivity();

		if (container != null && activity != null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (taskView != null)
			{
				taskView.setValues(null);
			}

			container.removeAllViews();

			// With no values the container stays empty.
			if (values != null)
			{
				taskView = (TaskView) inflater.inflate(R.layout.task_view, container, false);
				taskView.setModel(accountTypeInfo);
				taskView.setValues(values);
				container.addView(taskView);
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListenableScrollView rootView = (ListenableScrollView) inflater.inflate(R.layout.fragment_task_detail, container, false);
		this.scrollView = rootView;
		this.container = (ViewGroup) rootView.findViewById(R.id.content);
		this.headerView = rootView.findViewById(R.id.header);

		// After recreation the saved values are re-listened to, the URI observed again and the
		// model reloaded; onModelLoaded then builds the view.
		if (savedInstanceState != null)
		{
			values = savedInstanceState.getParcelable("values");
			taskUri = savedInstanceState.getParcelable("task_uri");

			if (this.container != null && values != null)
			{
				values.addOnChangeListener(this, null, true);
				if (taskUri != null)
				{
					context.getContentResolver().registerContentObserver(taskUri, false, observer);
				}

				if (values.getAsString("account_type") != null)
				{
					new AsyncModelLoader(context, this).execute(values.getAsString("account_type"));
				}
			}
		}

		// Scroll tinting uses the platform action bar, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && headerView != null)
		{
			scrollView.setScrollListener(new ActionBarScrollListener(this));
		}
		return rootView;
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (!(activity instanceof TaskViewCallback))
		{
			throw new IllegalStateException("Activity must implement TaskViewDetailFragment callback.");
		}

		this.callback = (TaskViewCallback) activity;
		this.context = activity.getApplicationContext();
	}


	/**
	 * Switches the shown task: the previous one stops being observed and is saved, then the new
	 * URI is loaded, or the content is cleared on null.
	 */
	public void setTaskUri(Uri uri)
	{
		if (taskUri != null)
		{
			context.getContentResolver().unregisterContentObserver(observer);
			saveValues();
		}

		// True if no task was shown. Null to a URI and a URI to null each rebuild the menu, which
		// only exists with a task; URI to URI does not.
		boolean clear = taskUri == null;

		taskUri = uri;
		if (uri != null)
		{
			values = new ContentSet(uri);
			values.addOnChangeListener(this, null, true);
			context.getContentResolver().registerContentObserver(uri, false, observer);
			// This fragment is registered as change listener first, so it receives the loaded
			// values.
			values.update(context, updateListener);
		}
		else
		{
			values = null;
			if (container != null)
			{
				container.removeAllViews();
			}
		}

		if (clear != (uri == null))
		{
			Activity activity = getActivity();
			// only applicable on new devices
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				activity.invalidateOptionsMenu();
			}
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	/**
	 * Records the status in lastState and hides the complete item for closed tasks or status 2,
	 * the value the complete action writes.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		if (taskUri != null)
		{
			menuInflater.inflate(R.menu.task_detail_menu, menu);
			if (values != null)
			{
				Integer state = TaskFieldAdapters.STATUS.get(values);
				if (state != null)
				{
					lastState = state;
				}

				if (TaskFieldAdapters.IS_CLOSED.get(values) || (state != null && state == 2))
				{
					MenuItem item = menu.findItem(R.id.complete_task);
					item.setEnabled(false);
					item.setVisible(false);
				}
			}
		}
	}


	@SuppressLint("NewApi")
	@Override
	public void onValuesChanged(ContentSet contentSet)
	{
		// Only sets that carry an account type are handled.
		if (contentSet.containsKey("account_type"))
		{
			listColor = contentSet.getAsInteger("list_color");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Uses the current scroll so the tint follows a changed list color at once.
				applyScrollTint(scrollView.getScrollY() / (float) getActivity().getActionBar().getHeight());
			}

			// A differing account type loads a new model, and onModelLoaded rebuilds; with the
			// same model the view is rebuilt now.
			if (accountTypeInfo == null || !TextUtils.equals(accountTypeInfo.getAccountType(), contentSet.getAsString("account_type")))
			{
				new AsyncModelLoader(context, this).execute(contentSet.getAsString("account_type"));
			}
			else
			{
				rebuildTaskView();
			}

			Activity activity = getActivity();

			// E.g. lastState 0 and state 2 rebuild the menu; on the first call, with lastState -1,
			// only a closed task does.
			int state = TaskFieldAdapters.STATUS.get(contentSet);

			// only applicable on new devices
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				activity != null && ((lastState != -1 && lastState != state) || (lastState == -1 && TaskFieldAdapters.IS_CLOSED.get(values))))
			{
				activity.invalidateOptionsMenu();
			}
			lastState = state;
		}
	}


	@Override
	public void onValuesReset(ContentSet oldValues)
	{

	}


	/**
	 * Null or equal models are ignored, so reloading the same account type does not rebuild the
	 * view.
	 */
	@Override
	public void onModelLoaded(Model accountTypeInfo)
	{
		if (accountTypeInfo != null
			&& (this.accountTypeInfo == null || !this.accountTypeInfo.equals(accountTypeInfo)))
		{
			this.accountTypeInfo = accountTypeInfo;
			rebuildTaskView();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.edit_task)
		{
			// The host receives the URI and current values for editing.
			callback.onTaskChanged(taskUri, values);
			return true;
		}
		else if (id == R.id.delete_task)
		{
			// Deletion happens only in DeleteClickListener after confirmation.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_delete_title).setCancelable(true)
				.setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
				.setPositiveButton(android.R.string.ok, new DeleteClickListener(this))
				.setMessage(R.string.confirm_delete_message).create().show();
			return true;
		}
		else if (id == R.id.complete_task)
		{
			// Status 2 is persisted before the host is told to close the task.
			TaskFieldAdapters.STATUS.set(values, 2);
			saveValues();
			Toast.makeText(context, getString(R.string.toast_task_completed, TaskFieldAdapters.TITLE.get(values)), Toast.LENGTH_SHORT).show();

			callback.onTaskClosed();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	/**
	 * Tears down the view side only; values and URI stay in their fields.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (container != null)
		{
			container.removeAllViews();
		}

		if (taskUri != null)
		{
			context.getContentResolver().unregisterContentObserver(observer);
		}

		if (taskView != null)
		{
			taskView.setValues(null);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreateView after recreation.
		outState.putParcelable("values", values);
		outState.putParcelable("task_uri", taskUri);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// Pending edits are saved whenever the fragment pauses.
		saveValues();
	}
}
