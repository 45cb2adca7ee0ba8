package org.dmfs.httpclient;

/**
 * The outgoing request, as far as a request may change it.
 */
public interface HttpRequest
{
	public void setHeader(String name, String value);
}
