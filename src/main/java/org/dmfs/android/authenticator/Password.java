package org.dmfs.android.authenticator;

/**
 * Marks credentials that consist of a user name and a password.
 */
public interface Password
{
}
