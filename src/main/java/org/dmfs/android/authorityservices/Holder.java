/*
 * Declares an empty final class with no fields or methods.
 */
package org.dmfs.android.authorityservices;

public final class Holder
{

}
