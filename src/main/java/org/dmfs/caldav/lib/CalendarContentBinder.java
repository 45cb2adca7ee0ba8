/*
 * Maps calendar collection properties onto columns of the calendar provider's Calendars table for
 * the ContentBinder base class. A static table pairs each authority or WebDAV key with a handler
 * that reads and writes its column, and getColumnHandlers hands that table to the base.
 * getContentUri adds the sync-adapter flag and the bound account to the binder's uri.
 * shouldRequestSync returns true when the written values include the pending-operations column.
 * getIcon loads the calendar drawable with the API call available on the running platform level.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authorityservices.ContentBinder;
import org.dmfs.android.authorityservices.operations.AuthorityKeys;
import org.dmfs.android.mapping.columns.BooleanColumn;
import org.dmfs.android.mapping.columns.ColorColumn;
import org.dmfs.android.mapping.columns.PendingOperationsColumn;
import org.dmfs.android.mapping.columns.StringColumn;
import org.dmfs.android.mapping.properties.AccountProperty;
import org.dmfs.android.mapping.properties.BooleanProperty;
import org.dmfs.android.mapping.properties.ColorProperty;
import org.dmfs.android.mapping.properties.PendingOperationsProperty;
import org.dmfs.android.mapping.properties.StringProperty;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.webdav.WebDavProperties;

import external.android.provider.SyncColumns;

public final class CalendarContentBinder extends ContentBinder
{
    /**
     * Filled once in the static block and shared by every instance; keys are property keys, values
     * are the handlers that map them to columns.
     */
    private final static Map COLUMN_HANDLERS = new HashMap(16);
    static
    {
        COLUMN_HANDLERS.put(AuthorityKeys.account, new AccountProperty(new StringColumn(SyncColumns.ACCOUNT_NAME), new StringColumn(
                SyncColumns.ACCOUNT_TYPE)));

        COLUMN_HANDLERS.put(WebDavProperties.DISPLAYNAME, new StringProperty(WebDavProperties.DISPLAYNAME, new StringColumn(SyncColumns.DISPLAY_NAME)));
        COLUMN_HANDLERS.put(ColorProperties.COLOR, new ColorProperty(ColorProperties.COLOR, new ColorColumn(SyncColumns.COLOR)));

        COLUMN_HANDLERS.put(AuthorityKeys.synchronization, new BooleanProperty(AuthorityKeys.synchronization, new BooleanColumn(
                Calendars.SYNC_EVENTS)));
        COLUMN_HANDLERS.put(AuthorityKeys.visibility, new BooleanProperty(AuthorityKeys.visibility, new BooleanColumn(SyncColumns.VISIBLE)));

        // Pending operations are stored in CAL_SYNC10, the same column shouldRequestSync tests, so
        // writing them makes that method return true.
        COLUMN_HANDLERS.put(AuthorityKeys.pendingOperations, new PendingOperationsProperty(AuthorityKeys.pendingOperations, new PendingOperationsColumn(
                Calendars.CAL_SYNC10), WebDavProperties.DISPLAYNAME, ColorProperties.COLOR));
    }


    public CalendarContentBinder(Service service, Uri uri)
    {
        super(service, uri);
    }


    /**
     * Return the item's icon.
     */
    @Override
    @SuppressLint("NewApi")
    public final Drawable getIcon(Context context)
    {
        // Context.getDrawable does not exist before Lollipop, so the older Resources.getDrawable
        // is used there; SuppressLint silences the API-level warning for the newer branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return context.getResources().getDrawable(DrawableIds.CALENDAR_ICON);
        }
        return context.getDrawable(DrawableIds.CALENDAR_ICON);
    }


    @Override
    protected boolean shouldRequestSync(ContentValues values)
    {
        return values.containsKey(Calendars.CAL_SYNC10);
    }


    @Override
    protected Map getColumnHandlers()
    {
        return COLUMN_HANDLERS;
    }


    @Override
    protected Uri getContentUri()
    {
        Account account = (Account) getValue(AuthorityKeys.account);

        // The query parameters mark the caller as a sync adapter and name the account, so the
        // provider scopes the write to the bound account's type and name.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).build();
    }
}
