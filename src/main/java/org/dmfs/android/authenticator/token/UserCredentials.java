/*
 * Adapts an AccountSettings object to the HTTP client Credentials interface, with its username as
 * the principal and its password as the password.
 */
package org.dmfs.android.authenticator.token;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;
import org.dmfs.android.authenticator.mme.AccountSettings;

/**
 * Simple {@link Credentials} implementation.
 * 
 */
public final class UserCredentials implements Credentials
{

    private final Principal principal;

    private final AccountSettings account;


    public UserCredentials(AccountSettings account)
    {
        this.account = account;
        // The principal is built once from the username. The password field is read again on each
        // getPassword call.
        this.principal = new BasicUserPrincipal(account.username);
    }


    @Override
    public String getPassword()
    {
        return account.password;
    }


    @Override
    public Principal getUserPrincipal()
    {
        return principal;
    }

}
