/*
 * Shows one account's task lists from a given task provider authority with a checkbox each,
 * checked meaning both visible and sync_enabled. toggle keeps flipped states per list id in a
 * sparse array without writing, and bindView prefers those states over the cursor's values.
 * refresh writes them all in one batch to the authority as a sync adapter and clears them only
 * when the batch succeeds. Column indexes come from the constructor's cursor and are reused for
 * every later cursor.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.dmfs.android.authorityservices.ListDataAdapter;
import org.dmfs.android.widgets.ColoredShapeCheckBox;

import external.android.provider.TaskLists;

/**
 * A
 * {@link ListAdapter} to display the list of task lists in a {@link ListView}
 *
 */
public final class TaskListAdapter extends CursorAdapter implements ListDataAdapter
{
    /** An array to save the checked state of each view. */
    private SparseBooleanArray checkedStates;
    /**
     * Package-visible so TaskListClickListener can build the list URI and open the editor.
     */
    final Context context;
    /**
     * Used both for the list table URI and as the applyBatch authority, so reads and writes
     * address the same provider.
     */
    final String authority;
    final Account account;

    private final int nameColumn;
    private final int idColumn;
    private final int visibleColumn;
    private final int syncColumn;
    private final int colorColumn;


    /**
     * @param authority
     *         The authority of the task provider to display.
     * @param cursor
     *         A cursor on the {@link TaskLists} table.
     */
    public TaskListAdapter(Context context, String authority, Cursor cursor, Account account)
    {
        super(context, cursor);
        this.context = context;
        this.authority = authority;
        this.account = account;
        // Indexes fixed here also apply to cursors swapped in with changeCursor, so those must
        // share this column layout.
        this.idColumn = cursor.getColumnIndex(BaseColumns._ID);
        this.nameColumn = cursor.getColumnIndex("list_name");
        this.visibleColumn = cursor.getColumnIndex("visible");
        this.syncColumn = cursor.getColumnIndex("sync_enabled");
        this.colorColumn = cursor.getColumnIndex("list_color");
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Only inflates; bindView sets every per-row value, so recycled views are fully rebound.
        return LayoutInflater.from(context).inflate(LayoutIds.SYNC_LIST_ITEM, parent, false);
    }


    @Override
    public void refresh()
    {
        synchronized (this)
        {
            // Returns before any toggle, since the array is created lazily in toggle.
            if (this.checkedStates == null || this.context == null)
            {
                return;
            }

            // update the database
            Uri uri = TaskLists.getTaskListsUri(this.authority).buildUpon()
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, this.account.type)
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, this.account.name).build();

            // Each recorded row becomes an update of its own URI setting visible and sync_enabled
            // to the same value, e.g. false gives 0 and 0.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(this.checkedStates.size());
            for (int i = 0, len = this.checkedStates.size(); i < len; ++i)
            {
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, this.checkedStates.keyAt(i)))
                        .withValue("visible", this.checkedStates.valueAt(i) ? 1 : 0)
                        .withValue("sync_enabled", this.checkedStates.valueAt(i) ? 1 : 0)
                        .build());
            }

            try
            {
                // All updates go in one batch; on either exception the array is kept, so a later
                // refresh sends them again.
                this.context.getContentResolver().applyBatch(this.authority, operations);
                this.checkedStates.clear();
            }
            catch (RemoteException w)
            {
            }
            catch (OperationApplicationException e)
            {
            }
        }
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        long id = cursor.getLong(this.idColumn);
        String name = cursor.getString(this.nameColumn);

        int color = cursor.getInt(this.colorColumn);

        // A recorded state comes first; otherwise checked needs both visible and sync_enabled
        // above zero, e.g. visible 1 and sync_enabled 0 shows unchecked.
        boolean checked = this.checkedStates != null && this.checkedStates.indexOfKey((int) id) >= 0 ? this.checkedStates.get((int) id) : //
                cursor.getInt(this.visibleColumn) > 0 && cursor.getInt(this.syncColumn) > 0;

        ((TextView) view.findViewById(android.R.id.text1)).setText(name);
        ColoredShapeCheckBox box = (ColoredShapeCheckBox) view.findViewById(android.R.id.checkbox);
        // The color is looked up by column name per row here, while the listener gets the value
        // read through colorColumn.
        box.setColor(cursor.getInt(cursor.getColumnIndex("list_color")));
        box.setChecked(checked);

        // The listener captures this row's id, name and color at bind time.
        view.findViewById(ListItemIds.SETTINGS_BUTTON).setOnClickListener(new TaskListClickListener(this, id, name, color));
    }


    /**
     * Toggles the checked state of the item at the given position.<br>
     */
    @Override
    public boolean toggle(int position)
    {
        if (this.checkedStates == null)
        {
            this.checkedStates = new SparseBooleanArray(10);
        }

        boolean checked = false;

        // The cast to int matches the keys used in bindView and refresh.
        int id = (int) getItemId(position);
        boolean currentState;
        // An unrecorded row takes its state from the cursor row at this position, using the same
        // rule as bindView.
        if (this.checkedStates.indexOfKey(id) < 0)
        {
            // get data base state
            Cursor c = getCursor();
            c.moveToPosition(position);
            currentState = c.getInt(this.visibleColumn) > 0 && c.getInt(this.syncColumn) > 0;
        }
        else
        {
            currentState = this.checkedStates.get(id);
        }

        // A second toggle flips back but keeps the entry, so refresh still rewrites the row.
        this.checkedStates.put(id, !currentState);

        // redraw the list
        notifyDataSetChanged();

        // The result is the new state: true if the row was unchecked and is now checked.
        if (!currentState)
        {
            checked = true;
        }

        return checked;
    }
}
