package org.dmfs.dav;

import org.dmfs.xml.XmlContext;

/**
 * The XML model of CalDAV requests; the DAV keys are found in the default model.
 */
public class CalDavModel extends XmlContext
{
}
