/*
 * Holds two integer constants, FIRST and SECOND, assigned once in a static initializer.
 */
package org.dmfs.caldav.lib;

public final class ResourceIds
{

    public static final int FIRST;

    public static final int SECOND;

    static
    {
        FIRST = 2131165185;
        SECOND = 2131165191;
    }
}
