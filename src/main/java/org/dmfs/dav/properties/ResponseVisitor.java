package org.dmfs.dav.properties;

/**
 * Receives the responses of a multistatus one by one.
 */
public interface ResponseVisitor
{
	/**
	 * Handles one response.
	 * 
	 * @return true to go on with the next response.
	 */
	public boolean handleResponse(PropertyResponse response);
}
