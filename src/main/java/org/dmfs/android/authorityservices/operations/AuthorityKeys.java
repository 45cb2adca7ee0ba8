package org.dmfs.android.authorityservices.operations;

import org.dmfs.r.a_2;
import org.dmfs.r.c_2;

/**
 * A collection of keys used to read and write authority data.
 *
 */
public final class AuthorityKeys
{
    /**
     * The map of pending operations on items.
     */
    public final static a_2 pendingOperations = a_2.a(c_2.a("http://dmfs.org/ns/dav-entity-operations", "pending-operations"), org.dmfs.r.a.b.a);

    /**
     * Indicates whether this authority supports synchronization.
     */
    public final static a_2 synchronization = a_2.a(c_2.a("http://dmfs.org/ns/android-authority-services", "synchronization"), org.dmfs.android.authorityservices.utils.ValueBuilders.BOOLEAN);

    /**
     * Indicates whether this account should be visible to the user.
     */
    public final static a_2 visibility = a_2.a(c_2.a("http://dmfs.org/ns/android-authority-services", "visibility"), org.dmfs.android.authorityservices.utils.ValueBuilders.BOOLEAN);

    /**
     * Account information.
     */
    public final static a_2 account = a_2.a(c_2.a("http://dmfs.org/ns/android-authority-services", "account"), null);
}
