/*
 * Declares an empty final class with no members.
 */
package org.dmfs.caldav.lib;

public final class CalDavLib
{}
