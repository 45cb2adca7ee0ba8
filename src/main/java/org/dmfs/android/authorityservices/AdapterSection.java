package org.dmfs.android.authorityservices;

import android.widget.ListAdapter;

/**
 * A section of a {@link CompositeListAdapter}: its adapter, title and place. The parent sets position, index and view type offset when it rebuilds.
 */
final class AdapterSection
{
	final CompositeListAdapter parent;
	final ListAdapter adapter;
	final ViewBinder binder;
	final String title;

	/**
	 * The row of the section's first item in the parent.
	 */
	int position;
	int index;
	int viewTypeOffset;


	AdapterSection(CompositeListAdapter parent, ListAdapter adapter, ViewBinder binder, String title, int position, int index, int viewTypeOffset)
	{
		this.parent = parent;
		this.adapter = adapter;
		this.binder = binder;
		this.title = title;
		this.position = position;
		this.index = index;
		this.viewTypeOffset = viewTypeOffset;
	}
}
