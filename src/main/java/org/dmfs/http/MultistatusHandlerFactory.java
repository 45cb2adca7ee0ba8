package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.dmfs.dav.properties.MultistatusParser;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.webdav.ResourceResponse;
import org.dmfs.davlib.MultistatusResponse;

/**
 * Makes the handlers that read a multistatus body into a {@link MultistatusResponse}.
 */
public class MultistatusHandlerFactory
{
	public static MultistatusHandlerFactory create()
	{
		return new MultistatusHandlerFactory();
	}


	/**
	 * Reads a multistatus body, hrefs resolved against the request URI.
	 */
	public MultistatusResponse handle(InputStream in, String charset, URI base) throws IOException
	{
		final MultistatusResponse result = new MultistatusResponse();
		new MultistatusParser().parse(in, charset, base, new ResponseVisitor()
		{
			@Override
			public boolean handleResponse(PropertyResponse response)
			{
				result.add(new ResourceResponse(response));
				return true;
			}
		});
		return result;
	}
}
