package org.dmfs.dav.principal;

import org.dmfs.xml.DataKey;

/**
 * A name space for property definitions for user address sets.
 * 
 * 
 */
public final class UserAddressProperties
{
    /**
     * The user address set.
     */
    public final static DataKey userAddressSet = PrincipalProperties.calendarUserAddressSet;
}
