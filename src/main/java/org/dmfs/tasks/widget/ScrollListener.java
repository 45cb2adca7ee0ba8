package org.dmfs.tasks.widget;

/**
 * Listens for the vertical scrolling of a {@link ListenableScrollView}.
 */
public interface ScrollListener
{
	void onScrollChanged(int oldScroll, int scroll);
}
