package org.dmfs.httpclient;

/**
 * How a request is executed: the number of redirects it follows.
 */
public final class ExecutionOptions
{
	private final static ExecutionOptions DEFAULTS = new ExecutionOptions(5);

	public final int maxRedirects;


	public ExecutionOptions(int maxRedirects)
	{
		this.maxRedirects = maxRedirects;
	}


	public static ExecutionOptions defaults()
	{
		return DEFAULTS;
	}
}
