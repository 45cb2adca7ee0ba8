package org.dmfs.dav.resources;

/**
 * Holds privileges from the WebDAV ACL spec.
 * 
 * 
 */
public enum Privilege
{
    /**
     * Contains <code>write-content</code>, <code>write-properties</code> and <code>bind</code>, <code>unbind</code>, but not locks.
     */
    write,

    /**
     * Modify resource body.
     */
    write_content,

    /**
     * Modify resource properties.
     */
    write_properties,

    /**
     * Modify the access control list.
     */
    write_acl,

    /**
     * Read the resource body and properties.
     */
    read,

    /**
     * Allows a client to read <code>DAV:current-user-privilege-set</code>.
     */
    read_current_user_privilege_set,

    /**
     * Read free-busy information.
     */
    read_free_busy,

    /**
     * Read the access control list.
     */
    read_acl,

    /**
     * Lock the resource.
     */
    unlock,

    /**
     * Create a child resource.
     */
    bind,

    /**
     * Remove a child resource.
     */
    unbind,

    /**
     * All of the above.
     */
    all
}
