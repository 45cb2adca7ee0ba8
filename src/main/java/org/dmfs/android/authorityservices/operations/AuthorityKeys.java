package org.dmfs.android.authorityservices.operations;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.MapObjectBuilder;

/**
 * A collection of keys used to read and write authority data.
 *
 */
public final class AuthorityKeys
{
    /**
     * The map of pending operations on items.
     */
    public final static DataKey pendingOperations = DataKey.create(QualifiedName.get("http://dmfs.org/ns/dav-entity-operations", "pending-operations"), MapObjectBuilder.INSTANCE);

    /**
     * Indicates whether this authority supports synchronization.
     */
    public final static DataKey synchronization = DataKey.create(QualifiedName.get("http://dmfs.org/ns/android-authority-services", "synchronization"), org.dmfs.android.authorityservices.utils.ValueBuilders.BOOLEAN);

    /**
     * Indicates whether this account should be visible to the user.
     */
    public final static DataKey visibility = DataKey.create(QualifiedName.get("http://dmfs.org/ns/android-authority-services", "visibility"), org.dmfs.android.authorityservices.utils.ValueBuilders.BOOLEAN);

    /**
     * Account information.
     */
    public final static DataKey account = DataKey.create(QualifiedName.get("http://dmfs.org/ns/android-authority-services", "account"), null);
}
