/*
 * Opens the DAV entity settings editor for one task list when its settings button is clicked,
 * using the id, name and color captured at bind time and the adapter's context, account and
 * authority.
 */
package org.dmfs.caldav.lib;

import android.content.ContentUris;
import android.view.View;

import org.dmfs.android.authorityservices.DavEntitySettingsActivity;

import external.android.provider.TaskLists;

final class TaskListClickListener implements View.OnClickListener
{
    final TaskListAdapter adapter;
    private final long id;
    private final String name;
    private final int color;


    TaskListClickListener(TaskListAdapter adapter, long id, String name, int color)
    {
        this.adapter = adapter;
        this.id = id;
        this.name = name;
        this.color = color;
    }


    @Override
    public void onClick(View v)
    {
        // The target is the authority's task list URI with the list id appended.
        DavEntitySettingsActivity.startEditor(this.adapter.context, this.adapter.account,
                ContentUris.withAppendedId(TaskLists.getTaskListsUri(this.adapter.authority), this.id), this.name, this.color);
    }
}
