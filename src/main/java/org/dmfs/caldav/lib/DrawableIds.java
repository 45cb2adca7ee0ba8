/*
 * Holds the calendar and task icon drawable ids, set once in a static block and read by the two
 * content binders' getIcon.
 */
package org.dmfs.caldav.lib;

import com.dorrinia.connect.sync.R;

public final class DrawableIds
{

    /**
     * The calendar icon
     */
    public static final int CALENDAR_ICON;
    /**
     * The task icon
     */
    public static final int TASK_ICON;

    static
    {
        CALENDAR_ICON = R.drawable.authority_calendar_icon;
        TASK_ICON = R.drawable.authority_task_icon;
    }
}
