package org.dmfs.tasks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that reports its vertical scrolling to a {@link ScrollListener}.
 */
public class ListenableScrollView extends ScrollView
{
	private ScrollListener mScrollListener;


	public ListenableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public void setScrollListener(ScrollListener listener)
	{
		mScrollListener = listener;
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null)
		{
			mScrollListener.onScrollChanged(oldt, t);
		}
	}
}
