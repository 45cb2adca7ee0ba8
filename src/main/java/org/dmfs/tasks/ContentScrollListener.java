/*
 * Passes the edit fragment's scroll position to its tint, scaled by the header view's measured
 * height.
 */
package org.dmfs.tasks;

import org.dmfs.tasks.widget.ScrollListener;

final class ContentScrollListener implements ScrollListener
{
	final TaskEditFragment fragment;


	ContentScrollListener(TaskEditFragment fragment)
	{
		this.fragment = fragment;
	}


	@Override
	public void onScrollChanged(int oldScroll, int scroll)
	{
		int actionBarHeight = fragment.headerView.getMeasuredHeight();
		// Skips scrolls that stay wholly below the header height.
		if (scroll <= actionBarHeight || oldScroll <= actionBarHeight)
		{
			fragment.applyScrollTint(scroll / (float) actionBarHeight);
		}
	}
}
