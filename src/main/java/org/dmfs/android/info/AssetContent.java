/*
 * Supplies the text of an HTML asset file for an info dialog. The asset is read in full and
 * decoded as UTF-8 each time getText is called.
 */
package org.dmfs.android.info;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an HTML asset file.
 */
public final class AssetContent extends InfoContent
{
	private final String name;


	private AssetContent(String name)
	{
		this.name = name;
	}


	public static AssetContent fromAsset(String name)
	{
		return new AssetContent(name);
	}


	@Override
	public String getText(Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(name);
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at end of stream, which ends the loop; with a non-empty buffer
				// it never returns 0.
				for (int count = in.read(buffer); count > 0; count = in.read(buffer))
				{
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			}
			finally
			{
				// Closes the asset even when reading or decoding fails.
				in.close();
			}
		}
		catch (IOException e)
		{
			// Any read failure, including a missing asset, yields an empty string, so this piece
			// shows nothing.
			return "";
		}
	}
}
