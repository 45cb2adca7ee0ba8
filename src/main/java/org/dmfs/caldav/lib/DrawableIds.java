package org.dmfs.caldav.lib;

/**
 * Fixed integer drawable ids, assigned once in the static initializer.
 */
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
        CALENDAR_ICON = 2130837671;
        TASK_ICON = 2130837672;
    }
}
