package org.dmfs.davlib;

import org.dmfs.xml.XmlContext;

/**
 * The XML model the request bodies of a DAV client are written with.
 */
public class DavContext
{
	private final XmlContext model;


	public DavContext(XmlContext model)
	{
		this.model = model;
	}


	public XmlContext getModel()
	{
		return model;
	}
}
