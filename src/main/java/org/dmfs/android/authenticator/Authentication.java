package org.dmfs.android.authenticator;

/**
 * The authentication of an account, as returned by an {@link AuthenticatorFactory}.
 */
public interface Authentication
{
}
