package org.dmfs.android.autodiscovery;

/**
 * Animation ids for SetupActivity's password transition: second is enter, fourth is exit, first is
 * pop-enter, third is pop-exit.
 */
public final class TransitionIds
{
	public static final int first;
	public static final int second;
	public static final int third;
	public static final int fourth;
	static
	{
		first = 2131099648;
		second = 2131099649;
		third = 2131099650;
		fourth = 2131099651;
	}
}
