/*
 * Lets callers read a resource's color as the stored string.
 */
package org.dmfs.dav.resources;

public interface ColorProvider {

	String getColorString();

}
