/*
 * Sorts the responses of a collection listing or sync report into the owner's href lists and etag
 * map. A 404 marks an href removed, a 201 or 0 marks it new, and a 200 marks it changed. New and
 * changed items are kept only if a content type given with status 200 is text/calendar with a
 * matching component parameter. Hrefs the wrongComponentListener holds are skipped. A 507 discards
 * the owner's sync state.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import org.apache.http.HttpStatus;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.logging.Logger;
import org.dmfs.util.StringUtils;

/**
 * Sync handler
 * 
 */
final class SyncResponseHandler implements ResponseVisitor
{
	final CalDavClient owner;

	/**
	 * The component type of the collection (VEVENT, VTODO, etc.).
	 */
	private final String component;

	/**
	 * The sync token. If not empty, changed items are collected separately from new items.
	 */
	private final String syncToken;

	SyncResponseHandler(CalDavClient owner, String component, String syncToken)
	{
		this.owner = owner;
		this.component = component;
		this.syncToken = syncToken;
	}

	@Override
	public final boolean handleResponse(PropertyResponse response)
	{

		// The collection itself appears in the listing and is never treated as an item.
		if (owner.collectionUri.equals(response.getHref()))
		{
			Logger.info("org.dmfs.dav.CalDav", "ignoring collection uri");
		}
		else
		{
			String href = response.getHref().toString();
			Property etagProp = response.getProperty("getetag");

			if (response.getStatus() == HttpStatus.SC_INSUFFICIENT_STORAGE)
			{
				// more to come
				Logger.debug("org.dmfs.dav.CalDav", "more to come");

				// discard everything and redo the whole sync
				owner.discardSyncState();

			}
			else if (response.getStatus() == HttpStatus.SC_NOT_FOUND
					|| (etagProp != null && (etagProp.getStatus() == HttpStatus.SC_OK || etagProp.getStatus() == 0)))
			{

				// A 404 is accepted without any etag; every other status needs an etag whose
				// status is 200 or 0.
				if (response.getStatus() == HttpStatus.SC_NOT_FOUND)
				{
					// Logs only the part after the last '/', e.g. ".../cal/a.ics" logs "a.ics".
					Logger.debug("org.dmfs.dav.CalDav", "removed item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus());

					owner.removedHrefs.add(href);
					// not found ->
					// remove list item if exists
					if (owner.wrongComponentListener != null && owner.wrongComponentListener.containsUri(href))
					{
						// A removed href is also dropped from the wrong-component list, so it is
						// no longer skipped.
						owner.wrongComponentListener.removeUri(href);
					}
				}
				else if ((response.getStatus() == HttpStatus.SC_CREATED || response.getStatus() == 0))//
				{
					if (owner.wrongComponentListener == null || !owner.wrongComponentListener.containsUri(href))
					{
						// new item -> update lookup map and save refs for later

						String etag = StringUtils.unquote(((TextProperty) etagProp).getValue());

						Property type = response.getProperty("getcontenttype");
						// A missing content type, or one with a status other than 200, is not
						// checked and the item is kept.
						if (type != null && type instanceof TextProperty && type.getStatus() == HttpStatus.SC_OK) // "getcontenttype" has 200
						{
							String contentType = ((TextProperty) type).getValue();

							try
							{
								ContentType ct = new ContentType(contentType);
								// Compares only the MIME type, case-insensitively, so
								// "Text/Calendar; component=VEVENT" passes.
								if (!"text/calendar".equalsIgnoreCase(ct.mimeType))
								{
									Logger.warn("org.dmfs.dav.CalDav", "ignoring resource " + href.substring(href.lastIndexOf('/') + 1)
											+ " with invalid content type " + ct.mimeType);
									// Returning here skips the etag map, the href lists and the
									// release below.
									return true;
								}

								ContentTypeParameter componentParam = ct.getParameter("component");
								// The test needs both values; e.g. component "VTODO" against a
								// "VEVENT" parameter skips the item, while a missing parameter
								// keeps it.
								if (componentParam != null && component != null && !component.equalsIgnoreCase(componentParam.value))
								{
									Logger.warn("org.dmfs.dav.CalDav", "ignoring resource " + href.substring(href.lastIndexOf('/') + 1)
											+ " with wrong component type " + componentParam.value);
									return true;
								}

							}
							catch (IllegalArgumentException e)
							{
								// An unparseable content type does not drop the item; it falls
								// through and is recorded.
								Logger.warn("org.dmfs.dav.CalDav", "could not parse content-type: " + contentType);
								// ignore invalid content types
							}
						}

						// insert it into our lookup map
						owner.hrefToEtag.put(href, etag);
						// Only the log depends on the sync token here; new items go to
						// changedHrefs either way.
						if (!TextUtils.isEmpty(syncToken))
						{
							Logger.debug("org.dmfs.dav.CalDav", "new item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus() + " " + etag);
						}

						owner.changedHrefs.add(href);
					}

				}
				else if (response.getStatus() == HttpStatus.SC_OK)
				{
					if (owner.wrongComponentListener == null || !owner.wrongComponentListener.containsUri(href))
					{
						// changed item -> update lookup map and save refs for later

						Property type = response.getProperty("getcontenttype");
						if (type != null && type instanceof TextProperty && type.getStatus() == HttpStatus.SC_OK) // "getcontenttype" has 200
						{
							String contentType = ((TextProperty) type).getValue();

							try
							{
								ContentType ct = new ContentType(contentType);
								if (!"text/calendar".equalsIgnoreCase(ct.mimeType))
								{
									Logger.warn("org.dmfs.dav.CalDav", "ignoring resource " + href.substring(href.lastIndexOf('/') + 1)
											+ " with invalid content type " + ct.mimeType);
									return true;
								}

								ContentTypeParameter componentParam = ct.getParameter("component");
								if (componentParam != null && component != null && !component.equalsIgnoreCase(componentParam.value))
								{
									Logger.warn("org.dmfs.dav.CalDav", "ignoring resource " + href.substring(href.lastIndexOf('/') + 1)
											+ " with wrong component type " + componentParam.value);
									return true;
								}

							}
							catch (IllegalArgumentException e)
							{
								Logger.warn("org.dmfs.dav.CalDav", "could not parse content-type: " + contentType);
								// ignore invalid content types
							}
						}

						// Unlike the new-item branch, the etag is read only after the content type
						// has passed.
						String etag = StringUtils.unquote(((TextProperty) etagProp).getValue());

						// insert it into our lookup map
						owner.hrefToEtag.put(href, etag);
						// With a sync token, changed items are kept in notFoundHrefs, apart from
						// the new items in changedHrefs.
						if (!TextUtils.isEmpty(syncToken))
						{
							Logger.debug("org.dmfs.dav.CalDav", "changed item: " + href.substring(href.lastIndexOf('/') + 1) + " " + response.getStatus() + " "
									+ etag);
							owner.notFoundHrefs.add(href);
						}
						else
						{
							owner.changedHrefs.add(href);
						}
					}
				}
				// Reached for each response that passed the status and etag test, whether or not a
				// branch recorded it.
				response.release();
			}
		}

		return true;
	}
}
