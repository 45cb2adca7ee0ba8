package external.android.provider;

/**
 * Flags of the calendar provider in use.
 */
public final class ProviderFlags
{
	/**
	 * <code>true</code> for the provider before API level 14, whose events table holds the account columns itself.
	 */
	public static boolean IS_LEGACY = !ProviderVersion.isNewProvider;
}
