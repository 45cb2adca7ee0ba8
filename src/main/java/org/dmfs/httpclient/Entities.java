package org.dmfs.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for response entities.
 */
public final class Entities
{
	private Entities()
	{
	}


	/**
	 * Whether the entity's media type is the one of the given content type; parameters are ignored.
	 */
	public static boolean hasMediaType(ResponseEntity entity, ContentType type)
	{
		return entity != null && entity.contentType() != null && entity.contentType().mediaType().equals(type.mediaType());
	}


	/**
	 * Reads and drops the rest of the entity's content.
	 */
	public static void drain(ResponseEntity entity)
	{
		try
		{
			InputStream in = entity == null ? null : entity.contentStream();
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				while (in.read(buffer) >= 0)
				{
				}
				in.close();
			}
		}
		catch (IOException e)
		{
			// nothing left to read
		}
	}
}
