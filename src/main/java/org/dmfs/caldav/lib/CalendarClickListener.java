/*
 * Click handler for a calendar row's settings button: it keeps the id, name and color captured in
 * bindView and, on click, opens the DAV entity settings editor for that calendar's URI under the
 * adapter's account.
 */
package org.dmfs.caldav.lib;

import android.content.ContentUris;
import android.view.View;

import org.dmfs.android.authorityservices.DavEntitySettingsActivity;

import external.android.provider.SyncColumns;

final class CalendarClickListener implements View.OnClickListener
{
    final CalendarListAdapter adapter;
    private final long id;
    private final String name;
    private final int color;


    CalendarClickListener(CalendarListAdapter adapter, long id, String name, int color)
    {
        this.adapter = adapter;
        this.id = id;
        this.name = name;
        this.color = color;
    }


    @Override
    public void onClick(View v)
    {
        // The editor URI is SyncColumns.CONTENT_URI with the row id appended, e.g. id 7 ends in
        // /7.
        DavEntitySettingsActivity.startEditor(this.adapter.context, this.adapter.account,
                ContentUris.withAppendedId(SyncColumns.CONTENT_URI, this.id), this.name, this.color);

    }
}
