/*
 * Set from the app's animation resources in a static block; SetupActivity passes them to
 * setCustomAnimations in enter, exit, popEnter, popExit order.
 */
package org.dmfs.android.autodiscovery;

import com.dorrinia.connect.sync.R;

/**
 * Animation ids for SetupActivity's password transition.
 */
public final class TransitionIds
{
	public static final int popEnter;
	public static final int enter;
	public static final int popExit;
	public static final int exit;
	static
	{
		popEnter = R.anim.setup_pop_enter;
		enter = R.anim.setup_enter;
		popExit = R.anim.setup_pop_exit;
		exit = R.anim.setup_exit;
	}
}
