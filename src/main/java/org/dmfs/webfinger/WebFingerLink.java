package org.dmfs.webfinger;

/**
 * A link of a WebFinger resource.
 */
public final class WebFingerLink
{
	private final String rel;
	private final String href;


	public WebFingerLink(String rel, String href)
	{
		this.rel = rel;
		this.href = href;
	}


	public String getRel()
	{
		return rel;
	}


	/**
	 * The target, or null.
	 */
	public String getHref()
	{
		return href;
	}
}
