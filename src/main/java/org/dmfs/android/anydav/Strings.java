/*
 * Holds the string resource ids of the manual account setup as named int constants taken from
 * R.string. Each field is an id, not text, so code resolves it through a Context or Resources.
 * Several constant names differ from their resource names, so check the R entry before renaming or
 * reusing one.
 */
package org.dmfs.android.anydav;

/**
 * The string resources of the manual account setup.
 */
public final class Strings
{
	/**
	 * Identity values of the account: the account type, sync authority, required property and user
	 * agent, each as a resource id.
	 */
	public static final int accountType = R.string.account_type;
	public static final int syncAuthority = R.string.setup_sync_authority;
	public static final int requiredProperty = R.string.setup_required_property;
	public static final int user_agent = R.string.user_agent;
	/**
	 * From here to longTermRangeFuture the resources hold defaults for a new account's settings,
	 * such as auto-selection, push, timeouts, intervals and sync ranges. They are string
	 * resources, so the reader must parse any number or flag out of the text.
	 */
	public static final int defaultBooleanSetting = R.string.setup_default_boolean;
	public static final int autoSelectCalendars = R.string.setup_auto_select_calendars;
	public static final int autoSelectAddressBooks = R.string.setup_auto_select_address_books;
	public static final int autoSelectFlag = R.string.setup_auto_select_flag;
	public static final int colorAndNameSync = R.string.setup_color_and_name_sync;
	public static final int convergenceDefault = R.string.setup_convergence_default;
	public static final int preemptiveAuthDefault = R.string.setup_preemptive_auth_default;
	public static final int enablePush = R.string.enable_push_default;
	public static final int syncAttendees = R.string.setup_sync_attendees;
	public static final int groupType = R.string.setup_group_type;
	public static final int socketTimeout = R.string.setup_socket_timeout;
	public static final int syncInterval = R.string.setup_sync_interval;
	public static final int longTermSyncInterval = R.string.setup_long_term_sync_interval;
	public static final int syncRangePast = R.string.sync_range_past_default;
	public static final int syncRangeFuture = R.string.sync_range_future_default;
	public static final int longTermRangePast = R.string.setup_long_term_range_past;
	public static final int longTermRangeFuture = R.string.setup_long_term_range_future;
	/**
	 * Setup progress text, then error texts for protocol, authentication, connection and invalid
	 * URL failures.
	 */
	public static final int progressMessage = R.string.setup_progress;
	public static final int errorTitle = R.string.setup_error_title;
	public static final int errorProtocol = R.string.setup_error_protocol;
	public static final int errorAuthFailed = R.string.setup_error_auth_failed;
	public static final int errorConnection = R.string.setup_error_connection;
	public static final int errorInvalidUrl = R.string.setup_error_invalid_url;
	public static final int messageIcloud = R.string.setup_message_icloud;
	/**
	 * buttonNeutral resolves to the send-log text.
	 */
	public static final int buttonNeutral = R.string.setup_send_log;
	/**
	 * Certificate prompt texts: the title and message, then labels for subject, issuer and
	 * fingerprint.
	 */
	public static final int certErrorTitle = R.string.setup_cert_error_title;
	public static final int certErrorMessage = R.string.setup_cert_error_message;
	public static final int certSubjectLabel = R.string.setup_cert_subject;
	public static final int certIssuerLabel = R.string.setup_cert_issuer;
	public static final int certFingerprintLabel = R.string.setup_cert_fingerprint;
	public static final int hostLookupFailed = R.string.setup_host_lookup_failed;
	/**
	 * Texts of the setup form itself: title, sign-up, help and username caption.
	 */
	public static final int titleWithProvider = R.string.setup_title_with_provider;
	public static final int signUpFormat = R.string.setup_sign_up;
	public static final int helpHtml = R.string.setup_help;
	public static final int usernameCaption = R.string.setup_username_caption;
	/**
	 * defaultButtonText resolves to the choose-certificate label.
	 */
	public static final int defaultButtonText = R.string.button_choose_certificate;
	public static final int calendarsTitle = R.string.setup_calendars_title;
	public static final int addressBooksTitle = R.string.setup_address_books_title;
	public static final int backButton = R.string.setup_back;
	public static final int buttonNext = R.string.setup_next;
	public static final int buttonFinish = R.string.setup_finish;
	public static final int accountCreated = R.string.setup_account_created;
	public static final int nextStepsTitle = R.string.setup_next_steps_title;
	public static final int nextStepsMessage = R.string.setup_next_steps_message;
	/**
	 * providerName is the app name resource, not a setup string.
	 */
	public static final int providerName = R.string.app_name;
	public static final int aboutLabel = R.string.setup_about;
}
