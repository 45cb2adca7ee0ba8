package org.dmfs.android.anydav;

public final class EmptyHolder
{
	// empty implementation
}
