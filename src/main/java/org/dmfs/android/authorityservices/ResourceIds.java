/*
 * Holds two layout resource ids as constants set in a static initializer.
 */
package org.dmfs.android.authorityservices;

public final class ResourceIds
{
    public static final int listItemLayout;
    public static final int headerLayout;

    static
    {
        listItemLayout = 2131361908;
        headerLayout = 2131361909;
    }
}
