package external.android.provider;

/**
 * These values depend on ProviderVersion.isNewProvider at runtime, so they are not compile-time
 * constants. Each is fixed once, when this interface is first initialized, and the flag must be
 * settled before then. Callers must use these fields instead of literal column names, because the
 * names differ between provider versions.
 */
public interface CalendarColumns
{
	/**
	 * The color of the calendar
	 * <P>
	 * Type: INTEGER (color value)
	 * </P>
	 */
	public static final String colorColumn = ProviderVersion.isNewProvider ? "calendar_color" : "color";

	/**
	 * The user's access level for the calendar
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String accessLevelColumn = ProviderVersion.isNewProvider ? "calendar_access_level" : "access_level";
	/**
	 * Visibility flag, set true when calendar should be shown in calendars list.
	 * <P>
	 * Type: INTEGER (1 if true, 0 otherwise)
	 * </P>
	 */
	public static final String visibleColumn = ProviderVersion.isNewProvider ? "visible" : "selected";

	/**
	 * The name of the account instance to which this row belongs, which when
	 * paired with {@link #accountTypeColumn} identifies a specific account.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String accountNameColumn = ProviderVersion.isNewProvider ? "account_name" : "_sync_account";

	/**
	 * The type of the account instance to which this row belongs, which when
	 * paired with {@link #accountNameColumn} identifies a specific account.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String accountTypeColumn = ProviderVersion.isNewProvider ? "account_type" : "_sync_account_type";

	/**
	 * The sync version of this row. This is used for syncadapter.
	 * <P>
	 * Type: TEXT
	 * </P>
	 *
	 */
	public static final String syncVersionColumn = ProviderVersion.isNewProvider ? "cal_sync1" : "_sync_version";

	/**
	 * Used by the sync adapter to track dirty and deleted rows
	 * <P>
	 * Type: INTEGER
	 * </P>
	 *
	 */
	public static final String dirtyColumn = ProviderVersion.isNewProvider ? "dirty" : "_sync_dirty";
}
