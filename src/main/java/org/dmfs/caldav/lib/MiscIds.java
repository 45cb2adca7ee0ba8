/*
 * Holds one integer constant, assigned once in a static initializer.
 */
package org.dmfs.caldav.lib;

public final class MiscIds
{

    public static final int VALUE;

    static
    {
        VALUE = 2131886082;
    }
}
