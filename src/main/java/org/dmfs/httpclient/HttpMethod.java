/*
 * Four HTTP verbs as constants; the constructor is private, so only GET, POST, PUT and DELETE
 * exist, and toString returns the verb.
 */
package org.dmfs.httpclient;

/**
 * An HTTP method.
 */
public final class HttpMethod
{
	public final static HttpMethod GET = new HttpMethod("GET");
	public final static HttpMethod POST = new HttpMethod("POST");
	public final static HttpMethod PUT = new HttpMethod("PUT");
	public final static HttpMethod DELETE = new HttpMethod("DELETE");

	public final String verb;


	private HttpMethod(String verb)
	{
		this.verb = verb;
	}


	@Override
	public String toString()
	{
		return verb;
	}
}
