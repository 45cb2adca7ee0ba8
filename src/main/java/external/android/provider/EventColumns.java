package external.android.provider;

/**
 * As in CalendarColumns, each name is picked once at initialization from
 * ProviderVersion.isNewProvider. Later changes to the flag have no effect.
 */
public interface EventColumns
{
	/**
	 * The visibility of the event.
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String eventAccessLevelColumn = ProviderVersion.isNewProvider ? "accessLevel" : "visibility";

	/**
	 * The availability status of the event.
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String availabilityColumn = ProviderVersion.isNewProvider ? "availability" : "transparency";

	/**
	 * The _sync_id of the original recurring event for which this event is an
	 * exception.
	 * <P>
	 * Type: TEXT (String)
	 * </P>
	 */
	public static final String originalSyncIdColumn = ProviderVersion.isNewProvider ? "original_sync_id" : "originalEvent";

	/**
	 * The identifier a sync adapter reads the rows of one resource by: the (encoded) sync id of the master event, held by its exceptions.
	 * <P>
	 * Type: TEXT (String)
	 * </P>
	 */
	public static final String UID = originalSyncIdColumn;
}
