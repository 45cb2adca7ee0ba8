/*
 * Lets callers ask a resource whether it supports a Privilege.
 */
package org.dmfs.dav.resources;

public interface PrivilegeChecker {

	abstract boolean supportsPrivilege(Privilege pPrivilege);

}
