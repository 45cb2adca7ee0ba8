/*
 * Holds two integer constants, LABEL_ONE and LABEL_TWO, assigned once in a static initializer.
 */
package org.dmfs.caldav.lib;

public final class StringIds
{
    public static final int LABEL_ONE;
    public static final int LABEL_TWO;

    static
    {
        LABEL_ONE = 2131755049;
        LABEL_TWO = 2131755050;
    }
}
