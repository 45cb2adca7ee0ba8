package org.dmfs.tasks;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;

import org.dmfs.tasks.model.ContentSet;
import org.dmfs.tasks.utils.OnContentLoadedListener;

/**
 * The task edit screen; here only the parts that {@link TaskViewDetailFragment} and {@link ContentScrollListener} use.
 */
public class TaskEditFragment extends Fragment
{
	/**
	 * The listener of loading a task. The {@link ContentSet} notifies its change listeners itself, so there is nothing more to do.
	 */
	static final OnContentLoadedListener CONTENT_LOADED_LISTENER = new OnContentLoadedListener()
	{
		@Override
		public void onContentLoaded(ContentSet contentSet)
		{
		}
	};

	/**
	 * The header, in the colour of the task's list.
	 */
	View headerView;

	int listColor;


	/**
	 * Tints the action bar with the darkened list colour, half transparent at 0 and opaque at 1.
	 */
	void applyScrollTint(float overlay)
	{
		if (headerView != null)
		{
			overlay = Float.isNaN(overlay) ? 0 : (float) Math.pow(Math.max(0, Math.min(overlay, 1)), 1.5);
			float[] hsv = new float[3];
			Color.colorToHSV(listColor, hsv);
			hsv[2] *= 0.5 + 0.25 * overlay;
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.HSVToColor((int) ((0.5 + 0.5 * overlay) * 255), hsv)));
			headerView.setBackgroundColor(listColor);
		}
	}
}
