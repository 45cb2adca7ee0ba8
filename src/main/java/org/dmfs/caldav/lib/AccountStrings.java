package org.dmfs.caldav.lib;

import org.dmfs.carddav.lib.R;

/**
 * String ids of the account.
 */
public final class AccountStrings
{
	/**
	 * The account type of this app's accounts.
	 */
	public final static int ACCOUNT_TYPE = R.string.account_type;
}
