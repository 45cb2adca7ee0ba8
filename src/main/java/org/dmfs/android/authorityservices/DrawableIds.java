/*
 * Holds fixed integer ids for the account, sync and error drawable resources.
 */
package org.dmfs.android.authorityservices;

/**
 * Drawable resource ids.
 * 
 */
public final class DrawableIds
{

    public static final int iconAccount = 2130837649;

    public static final int iconSync = 2130837726;

    public static final int iconError = 2130837732;

}
