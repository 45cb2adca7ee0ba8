/*
 * Keeps one AuthorityUris per authority string and creates it on first request, with the same six
 * table paths for each authority.
 */
package external.android.provider;

import java.util.HashMap;
import java.util.Map;

public final class AuthorityCache
{
	private static Map<String, AuthorityUris> authorities = new HashMap<String, AuthorityUris>(4);

	/**
	 * Synchronized because the shared map is a plain HashMap; later calls for the same authority
	 * return the same object.
	 */
	static synchronized AuthorityUris getAuthorityUris(String authority)
	{
		AuthorityUris uris = authorities.get(authority);
		if (uris == null)
		{
			uris = new AuthorityUris(authority);
			uris.addPath("tasklists");
			uris.addPath("tasks");
			uris.addPath("instances");
			uris.addPath("categories");
			uris.addPath("alarms");
			uris.addPath("properties");
			authorities.put(authority, uris);
		}
		return uris;
	}
}
