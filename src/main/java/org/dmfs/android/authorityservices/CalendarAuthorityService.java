/*
 * Serves calendar binders: a CalendarContentBinder for the given URI when settings are bound, and
 * a new CalendarSyncBinder on every sync bind, whatever the authority.
 */
package org.dmfs.android.authorityservices;

import android.net.Uri;

import org.dmfs.caldav.lib.CalendarContentBinder;
import org.dmfs.caldav.lib.CalendarSyncBinder;

/**
 * An {@link AuthorityService} for the Android calendar provider.
 *
 */
public class CalendarAuthorityService extends AuthorityService {
    @Override
    protected final DataBinder createSettingsBinder(final Uri uri) {
        return new CalendarContentBinder(this, uri);
    }


    @Override
    protected final SyncBinder createSyncBinder(final String authority) {
        return new CalendarSyncBinder();
    }
}
