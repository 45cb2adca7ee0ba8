package org.dmfs.android.autodiscovery;

import android.os.Binder;

/**
 * The local binder of DiscoveryService; it hands bound clients the service itself.
 */
public class DiscoveryBinder extends Binder
{
	private final Discoverer discoverer;


	public DiscoveryBinder(Discoverer discoverer)
	{
		this.discoverer = discoverer;
	}


	public Discoverer getDiscoverer()
	{
		return discoverer;
	}
}
