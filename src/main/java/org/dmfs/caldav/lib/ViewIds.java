/*
 * Holds three integer constants, FIRST, SECOND and THIRD, assigned once in a static initializer.
 */
package org.dmfs.caldav.lib;

public final class ViewIds
{
    public static final int FIRST;
    public static final int SECOND;
    public static final int THIRD;

    static
    {
        FIRST = 2131296267;
        SECOND = 2131296269;
        THIRD = 2131296268;
    }
}
