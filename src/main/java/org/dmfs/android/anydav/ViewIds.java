/*
 * Gathers the R.id values of the manual account setup screen under named constants. The fields are
 * ids to pass to findViewById or to compare with a clicked item. Names mostly follow the resource
 * names.
 */
package org.dmfs.android.anydav;

/**
 * The view and menu item ids of the manual account setup.
 */
public final class ViewIds
{
	public static final int statusText = R.id.status_text;
	public static final int urlEdit = R.id.url_edit;
	public static final int sslCheckBox = R.id.ssl_check_box;
	public static final int usernameEdit = R.id.username_edit;
	public static final int passwordEdit = R.id.password_edit;
	public static final int helpText = R.id.help_text;
	public static final int captionText = R.id.caption_text;
	public static final int clientCertButton = R.id.client_cert_button;
	public static final int sslHelpButton = R.id.ssl_help_button;
	public static final int clientCertRow = R.id.client_cert_row;
	public static final int signUpLink = R.id.sign_up_link;
	public static final int okButton = R.id.ok_button;
	/**
	 * The last two are menu item ids, not views: the setup options item and the about item.
	 */
	public static final int optionsMenuItem = R.id.setup_options;
	public static final int infoMenuItem = R.id.about;
}
