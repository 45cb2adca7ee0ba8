/*
 * Keeps an AccountNameFragment's service fields in step with a DiscoveryService binding: a
 * connection fills in the fragment's discoverer and sets bound, and a disconnect clears both.
 */
package org.dmfs.android.autodiscovery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects AccountNameFragment to DiscoveryService and tracks whether the binding is live.
 */
final class NameConnection implements ServiceConnection
{
	final AccountNameFragment fragment;


	NameConnection(AccountNameFragment accountNameFragment)
	{
		fragment = accountNameFragment;
	}


	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The binder must be a DiscoveryBinder, or this cast throws ClassCastException; the
		// discoverer is set before bound becomes true.
		fragment.discoverer = ((DiscoveryBinder) binder).getDiscoverer();
		fragment.bound = true;
	}


	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		fragment.discoverer = null;
		fragment.bound = false;
	}
}
