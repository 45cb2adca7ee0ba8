package org.dmfs.visit;

/**
 * What the sync engine hands to {@link MimeDirContext#readProperty(MimeDirProperty)} when the
 * changes of a context are to be written.
 */
public class MimeDirProperty
{
}
