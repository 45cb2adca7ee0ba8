/*
 * Maps table path names to prebuilt content URIs under one authority.
 */
package external.android.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class AuthorityUris
{
	public final String authority;
	private final Map<String, Uri> pathUris = new HashMap<String, Uri>();

	AuthorityUris(String authority)
	{
		this.authority = authority;
		// The null key holds the bare authority URI, so getPathUri(null) returns it; a path never
		// added returns null.
		pathUris.put(null, Uri.parse("content://" + authority));
	}

	final void addPath(String path)
	{
		pathUris.put(path, Uri.parse("content://" + authority + "/" + path));
	}

	public final Uri getPathUri(String path)
	{
		return pathUris.get(path);
	}
}
