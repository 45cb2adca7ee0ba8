package org.dmfs.carddav.lib;

/**
 * Ids of the string resources that the authenticator reads.
 */
public final class StringResources
{
	public final static int account_display_name = R.string.account_display_name;
	public final static int oauth2_service_factory = R.string.oauth2_service_factory;
	public final static int keySeed = R.string.keySeed;
}
