/*
 * Passes the detail view's scroll position to the fragment's tint as a fraction of the action bar
 * height.
 */
package org.dmfs.tasks;

import android.annotation.SuppressLint;

import org.dmfs.tasks.widget.ScrollListener;

final class ActionBarScrollListener implements ScrollListener
{
	final TaskViewDetailFragment fragment;


	ActionBarScrollListener(TaskViewDetailFragment fragment)
	{
		this.fragment = fragment;
	}


	@SuppressLint("NewApi")
	@Override
	public void onScrollChanged(int oldScroll, int scroll)
	{
		int actionBarHeight = fragment.getActivity().getActionBar().getHeight();
		// Retints only when the old or new offset lies within one bar height. With height 100, a
		// scroll from 150 to 300 is skipped, and one from 50 to 300 passes 3.0, which
		// applyScrollTint clamps to 1.
		if (scroll <= actionBarHeight || oldScroll <= actionBarHeight)
		{
			fragment.applyScrollTint(scroll / (float) actionBarHeight);
		}
	}
}
