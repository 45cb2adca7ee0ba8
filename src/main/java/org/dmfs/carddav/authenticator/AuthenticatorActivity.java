package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.content.Context;

/**
 * What the account setup needs of the contacts side.
 */
public final class AuthenticatorActivity
{
	/**
	 * The label under which the contacts app lists the contacts of the account.
	 */
	public static String getContactsLabel(Context context, Account account)
	{
		return account.name;
	}
}
