package org.dmfs.dav.principal;

import org.dmfs.dav.webdav.ValueBuilders;
import org.dmfs.xml.builder.SetBuilder;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;

/**
 * Some common property definitions.
 *
 */
public final class PrincipalProperties
{
    /**
     * The <code>calendar-user-address-set</code> which holds the addresses of calendar users.
     */
    static final DataKey calendarUserAddressSet = DataKey.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-user-address-set"), new SetBuilder(
        ValueBuilders.ADDRESS, '\0'));
}
