/*
 * Drives TaskDetailActivity under Robolectric against a tasks content provider registered
 * in-process. showTask inserts one list and one task as a sync adapter, opens the activity with
 * ACTION_VIEW on the task URI and idles the main looper so loading finishes. Each test then reads
 * the shown TextViews, clicks menu items or changes the row, and reads the row back through row().
 * row() queries as a sync adapter, which still returns rows marked deleted.
 */
package org.dmfs.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.tasks.model.TaskFieldAdapters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.tasks.TasksProvider;


@RunWith(RobolectricTestRunner.class)
public class TaskViewDetailFragmentTest
{
	/**
	 * Opaque ARGB colour given to the list, which the header background must match.
	 */
	private final static int LIST_COLOR = 0xff2e7d32;

	private ContentResolver resolver;

	private Uri taskUri;

	private ActivityController<TaskDetailActivity> controller;

	private TaskDetailActivity activity;


	@Before
	public void showTask()
	{
		// AsyncTasks run inline on the calling thread, so loads and saves finish before the next
		// step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues list = new ContentValues();
		list.put("account_name", "jane@example.org");
		list.put("account_type", "com.dorrinia.connect.sync.account");
		list.put("list_name", "Home");
		list.put("list_color", LIST_COLOR);
		// The list is inserted as a sync-adapter caller with the account in the query, the @
		// written as %40.
		Uri listUri = resolver.insert(Uri.parse("content://org.dmfs.tasks/tasklists?caller_is_syncadapter=true"
			+ "&account_name=jane%40example.org&account_type=com.dorrinia.connect.sync.account"), list);
		ContentValues task = new ContentValues();
		task.put("list_id", Long.parseLong(listUri.getLastPathSegment()));
		task.put("title", "Buy milk");
		task.put("description", "two litres");
		// Epoch millis in 2030, which the shown Start and Due texts are checked for.
		task.put("dtstart", 1907748000000L);
		task.put("due", 1907834400000L);
		task.put("tz", "Europe/Berlin");
		task.put("status", 1);
		task.put("priority", 3);
		taskUri = resolver.insert(Uri.parse("content://org.dmfs.tasks/tasks"), task);

		controller = Robolectric.buildActivity(TaskDetailActivity.class, new Intent(Intent.ACTION_VIEW, taskUri)).setup();
		activity = controller.get();
		// Idling the looper runs work posted during setup, such as delivering the loaded task to
		// the view.
		shadowOf(Looper.getMainLooper()).idle();
	}


	private List<String> shownTexts()
	{
		// The task view is the first child of the content view, and each of its children must be a
		// TextView, in the order title, description, start, due, status and priority.
		ViewGroup taskView = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < taskView.getChildCount(); ++i)
		{
			texts.add(((TextView) taskView.getChildAt(i)).getText().toString());
		}
		return texts;
	}


	private ContentValues row()
	{
		// If no row matches, an empty ContentValues comes back, and its getAsInteger gives null.
		Cursor cursor = resolver.query(taskUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, null, null,
			null);
		try
		{
			ContentValues values = new ContentValues();
			if (cursor.moveToFirst())
			{
				android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
			}
			return values;
		}
		finally
		{
			cursor.close();
		}
	}


	@Test
	public void showsTaskInListColourAndRefreshesWhenRowChanges()
	{
		List<String> texts = shownTexts();
		assertEquals("Buy milk", texts.get(0));
		assertEquals("Description: two litres", texts.get(1));
		assertTrue(texts.get(2), texts.get(2).startsWith("Start: ") && texts.get(2).contains("2030"));
		assertTrue(texts.get(3), texts.get(3).startsWith("Due: ") && texts.get(3).contains("2030"));
		// Status 1 from setup shows as In process.
		assertEquals("Status: In process", texts.get(4));
		assertEquals("Priority: 3", texts.get(5));
		assertEquals(LIST_COLOR, ((ColorDrawable) activity.findViewById(R.id.header).getBackground()).getColor());

		ContentValues change = new ContentValues();
		change.put("title", "Buy oat milk");
		// Updated as a normal caller; after idling, the view must show the new title without being
		// reopened.
		resolver.update(taskUri, change, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Buy oat milk", shownTexts().get(0));
	}


	@Test
	public void completeSavesStatusShowsToastAndCloses()
	{
		shadowOf(activity).clickMenuItem(R.id.complete_task);
		shadowOf(Looper.getMainLooper()).idle();

		// Completing stores status 2 and sets _dirty, then shows a toast with the title and
		// finishes.
		assertEquals(Integer.valueOf(2), row().getAsInteger("status"));
		assertEquals(Integer.valueOf(1), row().getAsInteger("_dirty"));
		assertEquals("Buy milk completed", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void deleteAsksFirstAndDeletesOnlyWhenConfirmed()
	{
		shadowOf(activity).clickMenuItem(R.id.delete_task);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete task", shadowOf(dialog).getTitle().toString());
		// Cancelling leaves _deleted at 0 and keeps the activity open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(0), row().getAsInteger("_deleted"));
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.delete_task);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(1), row().getAsInteger("_deleted"));
		// A normal caller no longer sees the row, while the sync-adapter query in row() still
		// finds it with _deleted set.
		Cursor userView = resolver.query(taskUri, null, null, null, null);
		assertEquals(0, userView.getCount());
		userView.close();
		assertTrue(activity.isFinishing());
	}


	@Test
	public void editGoesToHostAndPendingEditsAreSavedOnPause()
	{
		shadowOf(activity).clickMenuItem(R.id.edit_task);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(taskUri, edit.getData());

		TaskViewDetailFragment fragment = (TaskViewDetailFragment) activity.getSupportFragmentManager().getFragments().get(0);
		// Changing the fragment's values directly does not write the row; the save happens only
		// when the activity pauses.
		TaskFieldAdapters.PRIORITY.set(fragment.values, 1);
		assertEquals(Integer.valueOf(3), row().getAsInteger("priority"));
		controller.pause();
		assertEquals(Integer.valueOf(1), row().getAsInteger("priority"));
	}
}
