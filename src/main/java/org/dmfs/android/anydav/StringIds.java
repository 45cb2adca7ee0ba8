/*
 * Gives the OAuth2 account setup named constants for the string resource ids it uses. Some names
 * point at entries whose resource names carry an oauth prefix, and the others at setup entries.
 * The constants fall into two groups. One is texts: titles, messages, certificate details and
 * button labels. The other is entries named after setup options and their defaults, such as
 * preemptive auth, socket timeout, sync intervals and sync ranges. Each constant only copies an
 * R.string id, and any text or value is looked up from that id where it is used.
 */
package org.dmfs.android.anydav;

/**
 * The string resources of the OAuth2 account setup; those it shares with the manual setup are the same entries.
 */
public final class StringIds
{
	public static final int accountType = R.string.account_type;
	public static final int appName = R.string.app_name;
	public static final int aboutText = R.string.oauth_about;
	public static final int accountCreated = R.string.setup_account_created;
	public static final int titleWithProvider = R.string.setup_title_with_provider;
	public static final int progressMessage = R.string.setup_progress;
	public static final int errorTitle = R.string.setup_error_title;
	public static final int connectionError = R.string.setup_error_connection;
	public static final int authenticationError = R.string.oauth_error_auth;
	public static final int serverError = R.string.setup_error_protocol;
	public static final int unknownError = R.string.oauth_error_unknown;
	/**
	 * The neutral button label is the send-log string, so that button's label is the text of
	 * setup_send_log.
	 */
	public static final int neutralButton = R.string.setup_send_log;
	public static final int untrustedCertificateTitle = R.string.setup_cert_error_title;
	public static final int untrustedCertificateMessage = R.string.setup_cert_error_message;
	public static final int certificateSubject = R.string.setup_cert_subject;
	public static final int certificateIssuer = R.string.setup_cert_issuer;
	public static final int certificateFingerprint = R.string.setup_cert_fingerprint;
	public static final int selectCalendarsTitle = R.string.setup_calendars_title;
	public static final int selectAddressBookTitle = R.string.setup_address_books_title;
	public static final int backButton = R.string.setup_back;
	public static final int nextButton = R.string.setup_next;
	public static final int finishButton = R.string.setup_finish;
	public static final int nextStepsTitle = R.string.setup_next_steps_title;
	public static final int nextStepsMessage = R.string.setup_next_steps_message;
	/**
	 * The two auto-select ids refer to different resource entries, one named as a select text and
	 * the other as a flag.
	 */
	public static final int selectAllCalendars = R.string.setup_auto_select_calendars;
	public static final int skipCalendarSelection = R.string.setup_auto_select_flag;
	public static final int finishAfterCalendars = R.string.oauth_finish_after_calendars;
	public static final int calendarCheckPath = R.string.oauth_calendar_check_path;
	/**
	 * From here on the ids refer to entries named as option values, so changing a default means
	 * editing the resource entry, not this class.
	 */
	public static final int preemptiveAuth = R.string.setup_preemptive_auth_default;
	public static final int convergenceWorkaround = R.string.setup_convergence_default;
	public static final int syncColorAndName = R.string.setup_color_and_name_sync;
	public static final int syncAttendees = R.string.setup_sync_attendees;
	public static final int groupType = R.string.setup_group_type;
	public static final int socketTimeout = R.string.setup_socket_timeout;
	public static final int syncInterval = R.string.setup_sync_interval;
	public static final int longTermSyncInterval = R.string.setup_long_term_sync_interval;
	public static final int syncRangePast = R.string.sync_range_past_default;
	public static final int syncRangeFuture = R.string.sync_range_future_default;
	public static final int longTermSyncRangePast = R.string.setup_long_term_range_past;
	public static final int longTermSyncRangeFuture = R.string.setup_long_term_range_future;
}
