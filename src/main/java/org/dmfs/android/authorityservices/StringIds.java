/*
 * Holds the fixed integer id of the string resource that labels authorities.
 */
package org.dmfs.android.authorityservices;

/**
 * String resource ids.
 * 
 */
public final class StringIds
{

    public static final int labelAuthorities = 2131886080;

}
