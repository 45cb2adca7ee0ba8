package org.dmfs.httpclient.options;

/**
 * Options a client applies to its requests: the product token added to its user agent.
 */
public interface RequestOptions
{
	/**
	 * The product token to append to the user agent, or null.
	 */
	public String getProductToken();
}
