package org.dmfs.dav;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.davpush.properties.SubscribeProperties;
import org.dmfs.android.syncutils.AccountResourceStore;
import org.dmfs.calendar.CalendarCollection;
import org.dmfs.dav.acl.AclProperties;
import org.dmfs.dav.apple.AppleProperties;
import org.dmfs.dav.caldav.CalDavProperties;
import org.dmfs.dav.calendarserver.CalendarServerProperties;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.filters.CalendarQueryFilter;
import org.dmfs.dav.filters.ComponentFilter;
import org.dmfs.dav.filters.TimeRangeFilter;
import org.dmfs.dav.methods.AddMemberRequest;
import org.dmfs.dav.methods.CalendarQueryRequest;
import org.dmfs.dav.methods.DeleteRequest;
import org.dmfs.dav.methods.GetRequest;
import org.dmfs.dav.methods.MultigetRequest;
import org.dmfs.dav.methods.OptionsRequest;
import org.dmfs.dav.methods.PropFindRequest;
import org.dmfs.dav.methods.PutRequest;
import org.dmfs.dav.methods.SyncCollectionRequest;
import org.dmfs.dav.model.Depth;
import org.dmfs.dav.model.PropertyUpdate;
import org.dmfs.dav.model.SyncProperties;
import org.dmfs.dav.properties.CalendarHomeSetProperty;
import org.dmfs.dav.properties.CalendarUserAddressProperty;
import org.dmfs.dav.properties.ComponentSetProperty;
import org.dmfs.dav.properties.NamedProperty;
import org.dmfs.dav.properties.PrivilegeSetProperty;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ProxyReadForProperty;
import org.dmfs.dav.properties.ProxyWriteForProperty;
import org.dmfs.dav.properties.ResourceTypeProperty;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.CalendarHomeResource;
import org.dmfs.dav.principal.UserAddressProperties;
import org.dmfs.dav.webdav.ResourceResponse;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.davlib.DavContext;
import org.dmfs.davlib.MultistatusResponse;
import org.dmfs.davlib.bodies.PropFindBody;
import org.dmfs.davlib.bodies.PropPatchBody;
import org.dmfs.http.MultistatusHandlerFactory;
import org.dmfs.http.entities.XmlEntity;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.ResourceNotFoundException;
import org.dmfs.httpclient.exceptions.UnauthorizedException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.dmfs.httpclient.RequestExecutor;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.parser.ParserStateException;
import org.dmfs.util.StringUtils;
import org.dmfs.webcal.WebCalProperties;
import org.dmfs.webcal.WebCalResource;
import org.dmfs.xml.DataKey;

public class CalDavClient extends WebDavClient
{

	/**
	 * This regex matches all characters that should be dropped from an id
	 */
	private final static Pattern NON_ID_CHARS = Pattern.compile("[^a-zA-Z0-9_\\.-]*");

	/**
	 * The paths that should be probed if the calendar home set cannot be discovered.
	 */
	protected final static String discoveryPaths[] = { "/.well-known/caldav", "/caldav/", "/principals/", "/" };

	/**
	 * Expected component class; items without such a component are reported to the listener.
	 */
	private Class componentClass;

	/**
	 * Resource listener to report resource not matching component class.
	 */
	AccountResourceStore wrongComponentListener;

	/**
	 * Changed resources found by the last sync.
	 */
	Set changedHrefs = new HashSet();

	/**
	 * Deleted resources found by the last sync.
	 */
	Set removedHrefs = new HashSet();

	/**
	 * This is cleared together with the changed and removed sets at the start of every sync pass
	 * and by resetChanges.
	 */
	Set notFoundHrefs = new HashSet();
	/**
	 * getEtag reads this map. This class never clears it, so entries survive across syncs.
	 */
	Map hrefToEtag = new HashMap();
	MimeDirParser icalParser = null;

	/**
	 * Set of the calendar user addresses of the user's principal.
	 */
	Set<String> calendarUserAddresses;

	/**
	 * Set if DAV-options were received from the server.
	 */
	private OptionsRequest davOptions;

	/**
	 * Calendar data received with reports.
	 */
	Map prefetchedCalendars = new HashMap();

	/**
	 * This is true only after a successful sync-collection with a non-empty token, or after
	 * resetChanges.
	 */
	private boolean syncCollectionActive = false;

	/**
	 * True if a calendar query was used in the calDav-sync to receive all available calendar items of a calendar resource on the server.
	 */
	private boolean calendarQueryActive = true;

	/**
	 * True if a dummy etag was used - this is needed for servers which don't return the etag on upload.
	 */
	private boolean dummyEtagUsed = false;

	/**
	 * True if a workaround was used.
	 */
	boolean workaroundActive = false;

	private final DavContext connection;
	private final Context appContext;

	/**
	 * Cache of results from calendar user address-set queries.
	 */
	private Map /* <URI, Set<URI> */userAddressCache = new HashMap(10);

	/**
	 * Pass constructor parameters to the super class.
	 * 
	 * @param url
	 */
	public CalDavClient(Context context, String url)
	{
		super(url);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		rangeStart = null;
		rangeEnd = null;
		// Only this constructor sets appContext, which scanCalendars needs to collect
		// subscriptions.
		appContext = context;
		connection = new DavContext(new CalDavModel());
	}

	private int resultLimit = 0;
	private boolean davPushEnabled = false;

	private Time rangeStart, rangeEnd;

	/**
	 * Pass constructor parameters to the super class.
	 * 
	 * @param url
	 */
	public CalDavClient(String url)
	{
		super(url);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		rangeStart = null;
		rangeEnd = null;
		appContext = null;
		connection = new DavContext(new CalDavModel());
	}

	public CalDavClient(String url, Time startTime, Time endTime)
	{
		super(url);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		// Only this constructor sets a range. Without both ends, the VEVENT query has no time
		// filter.
		rangeStart = startTime;
		rangeEnd = endTime;
		appContext = null;
		connection = new DavContext(new CalDavModel());
	}

	/**
	 * Uploads calendar data using the PUT method for a given resource path.
	 * 
	 * @param filename
	 * @param iCalendar
	 * @return The Etag returned by the upload method
	 * @throws IOException
	 * @throws DavException
	 * @throws AuthorizationException
	 */
	private String uploadCalendar(String filename, String uid, VCalendar iCalendar, boolean useIfMatch) throws IOException, DavException,
		AuthorizationException
	{
		PutRequest putMethod = new PutRequest(baseUri.resolve(filename));
		putMethod.setContentType("text/calendar; charset=utf-8");
		CalendarRequestEntity iCalEntityLog = new CalendarRequestEntity(iCalendar);
		putMethod.setEntity(iCalEntityLog);
		// When useIfMatch is true the PUT carries If-None-Match, so it only creates a new resource
		// (see createEvent). When it is false the PUT carries If-Match with the value passed as
		// uid, which putCalendar fills with the caller's etag.
		if (useIfMatch)
		{
			putMethod.setIfNoneMatch();
		}
		else
		{
			putMethod.setIfMatch(uid);
		}
		if (execute(putMethod))
		{
			String etag = putMethod.getEtag();
			putMethod.release(); // free the resource

			// Empty etags and the two sentinel strings are replaced by a fixed dummy etag.
			// dummyEtagUsed then stays true for the life of this client and is reported by
			// hasDummyEtag.
			if (TextUtils.equals("no etag returned by david webbox", etag) || TextUtils.equals("no etag returned", etag) || TextUtils.isEmpty(etag))
			{
				// create a dummy etag
				etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				dummyEtagUsed = true;
			}

			// A weak etag loses its prefix and quotes, e.g. W/"abc" becomes abc.
			if (etag != null && (etag.startsWith("w/") || etag.startsWith("W/")))
			{
				// strip the weak etag prefix
				etag = StringUtils.unquote(etag.substring(2));
			}
			return etag;

		}
		else if ((putMethod.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED || putMethod.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) && !useIfMatch)
		{
			// retry the upload with an unquoted etag
			putMethod = new PutRequest(baseUri.resolve(filename));
			putMethod.setContentType("text/calendar; charset=utf-8");
			putMethod.setEntity(new CalendarRequestEntity(iCalendar));

			Logger.debug("org.dmfs.dav.CalDav", "upload failed with error 412 or 500, triggering unqoted ETag workaround.");
			putMethod.setIfMatchUnquoted(uid);
			if (execute(putMethod))
			{
				// everything ok
				String etag = putMethod.getEtag();

				if (TextUtils.equals("no etag returned by david webbox", etag) || TextUtils.equals("no etag returned", etag) || TextUtils.isEmpty(etag))
				{
					// create a dummy etag
					etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
					dummyEtagUsed = true;
				}
				return etag;
			}
		}
		// This is reached on any failed upload. The body is logged and null is returned, so
		// callers must treat a null etag as failure.
		Logger.debug("org.dmfs.dav.CalDav", "could not upload data:\n");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		iCalEntityLog.writeTo(content);
		Logger.debug("org.dmfs.dav.CalDav", content.toString());
		return null;
	}

	private Iterator queryResourceProperties(URI resourceUrl, int depth) throws IOException, DavException, AuthorizationException
	{
		// Relative URIs are resolved against baseUri; absolute ones are used as given.
		PropFindRequest propFind = new PropFindRequest(resourceUrl.isAbsolute() ? resourceUrl : baseUri.resolve(resourceUrl));

		// Depth 0 asks only about the resource itself; depth 1 also lists its direct children.
		propFind.setDepth(depth);
		propFind.addProperty(Property.ofNamespace(ResourceTypeProperty.propertyName(), "DAV:"));
		propFind.addProperty(Property.of("displayname"));
		propFind.addProperty(Property.ofNamespace("calendar-color", "http://apple.com/ns/ical/"));
		propFind.addProperty(Property.ofNamespace("refreshrate", "http://apple.com/ns/ical/"));
		propFind.addProperty(Property.of(PrivilegeSetProperty.propertyName()));
		propFind.addProperty(Property.of("getetag"));
		propFind.addProperty(Property.of("owner"));
		propFind.addProperty(Property.of("resource-id"));
		propFind.addProperty(Property.of("push-topic"));
		propFind.addProperty(new NamedProperty("source", "http://calendarserver.org/ns/"));
		propFind.addProperty(Property.ofNamespace(ComponentSetProperty.propertyName(), "urn:ietf:params:xml:ns:caldav"));

		if (execute(propFind))
		{
			return propFind.getResponses();
		}
		return null;
	}

	/**
	 * Tries to fetch the home set from the server.
	 * 
	 * @param sourceUrl
	 * @param maxLevel
	 * @return a {@link Set} of {@link CalendarHomeResource}s or null if no home sets were found.
	 * @throws IOException
	 * @throws DavException
	 * @throws AuthorizationException
	 */
	private Set discoverHomeSets(String sourceUrl, int maxLevel) throws IOException, DavException, AuthorizationException
	{
		// The trailing slash keeps the request on the collection form of the path, e.g.
		// /principals becomes /principals/.
		if (!sourceUrl.endsWith("/"))
		{
			sourceUrl += "/";
		}
		final PropFindRequest propFind = new PropFindRequest(baseUri.resolve(sourceUrl));

		Logger.verbose("org.dmfs.dav.CalDav", "get calendars " + sourceUrl);

		propFind.setDepth(0);

		propFind.addProperty(Property.ofNamespace(CalendarHomeSetProperty.propertyName(), "urn:ietf:params:xml:ns:caldav"));
		propFind.addProperty(Property.ofNamespace(ProxyReadForProperty.propertyName(), "http://calendarserver.org/ns/"));
		propFind.addProperty(Property.ofNamespace(ProxyWriteForProperty.propertyName(), "http://calendarserver.org/ns/"));
		propFind.addProperty(Property.ofNamespace(CalendarUserAddressProperty.propertyName(),
			"urn:ietf:params:xml:ns:caldav"));

		final Set resultSet = new HashSet();

		final Set urlSet = new HashSet();

		// The handler receives both sets and maxLevel. Hrefs it leaves in urlSet are followed
		// below with one level less, and the homes found there are marked delegated. This method
		// does not check maxLevel itself.
		propFind.setResponseHandler(new PrincipalPropertiesHandler(this, maxLevel, resultSet, urlSet));

		if (execute(propFind))
		{
			for (String href : (Set<String>) urlSet)
			{
				Set subSet = discoverHomeSets(href, maxLevel - 1);
				if (subSet != null)
				{
					for (CalendarHomeResource home : (Set<CalendarHomeResource>) subSet)
					{
						home.markDelegated();
						resultSet.add(home);
					}
				}
			}
			// A successful PROPFIND returns a set even when it is empty; null means the request
			// failed.
			return resultSet;
		}

		return null;
	}

	/**
	 * Fetch all calendar user addresses for this principal. Results are cached.
	 * 
	 * @param uri
	 * @return the set of addresses or null if they could not be fetched
	 * @throws IOException
	 */
	private Set fetchCalendarUserAddresses(URI uri) throws IOException
	{
		Set resultSet = null;

		// Only successful fetches are cached, including a null value, so that principal is not
		// asked again. Errors return null without caching and are retried on the next call.
		if (userAddressCache.containsKey(uri))
		{
			resultSet = (Set) userAddressCache.get(uri);
		}
		else
		{
			PropFindBody propFind = new PropFindBody(connection, Depth.zero);
			propFind.addProperty(UserAddressProperties.userAddressSet);
			RequestExecutor sender = new RequestExecutor(httpClient);

			try
			{
				// Any of the protocol, not-found, authorization or status errors caught below
				// leaves resultSet null.
				MultistatusResponse response = (MultistatusResponse) sender.execute(baseUri.resolve(uri), new XmlEntity(propFind), null);
				if (response.hasResponses())
				{
					ResourceResponse resources = response.getProperties();
					response.consume(); // consume response

					resultSet = (Set) resources.get(UserAddressProperties.userAddressSet);
					userAddressCache.put(uri, resultSet);
				}
			}
			catch (ProtocolError e)
			{
				// fail silently
			}
			catch (ProtocolException e)
			{
				// fail silently
			}
			catch (ResourceNotFoundException e)
			{
				// fail silently
			}
			catch (UnauthorizedException e)
			{
				// fail silently
			}
			catch (UnexpectedStatusException e)
			{
				// fail silently
			}
		}
		return resultSet;
	}

	/**
	 * Discovers the calendar home sets of the principals found among the candidates. If no principal is found, the candidates are probed directly.
	 * 
	 * @param url
	 * @return
	 * @throws DavException
	 * @throws AuthorizationException
	 * @throws IOException
	 */
	private Set discoverCalendarHomes(List calendarHomeCandidates, String url) throws IOException, DavException, AuthorizationException
	{
		Set candidateSet = new HashSet();

		final Set principals = findPrincipals(calendarHomeCandidates);

		if (principals == null || principals.size() <= 0)
		{
			// A null candidate list falls back to the fixed discoveryPaths.
			Iterator discoveryPathsIt = calendarHomeCandidates == null ? Arrays.asList(discoveryPaths).iterator() : calendarHomeCandidates.iterator();
			while (discoveryPathsIt.hasNext())
			{
				String candidate = (String) discoveryPathsIt.next();
				Logger.verbose("org.dmfs.dav.CalDav", "get Calendar from " + candidate);

				try
				{
					Set discoveredHomes = discoverHomeSets(candidate, 1);

					// Any non-null result, even an empty set, ends probing, and later candidates
					// are not tried.
					if (discoveredHomes != null)
					{
						// we have the home sets, stop probing
						candidateSet.addAll(discoveredHomes);
						break;
					}
				}
				catch (NoHttpResponseException e)
				{
					// no such host, try again ...
				}
				catch (AuthorizationException e)
				{
					// no authorization, try again ...
				}
			}
		}
		else
		{
			// principals have been found -> add all of their calendar home sets

			Iterator itResults = principals.iterator();
			while (itResults.hasNext())
			{
				String calendarHomeCandidate = (String) itResults.next();
				try
				{

					Set discoveredHomes = discoverHomeSets(calendarHomeCandidate, 1);

					if (discoveredHomes != null)
					{
						candidateSet.addAll(discoveredHomes);
					}
				}
				catch (NoHttpResponseException e)
				{
					// no such host, try next result
				}

			}

			// scan principal if we have it
			if (!TextUtils.isEmpty(url))
			{
				Logger.info("org.dmfs.dav.CalDav", "also looking for calendar home sets in " + url);

				try
				{
					// The principal URL itself is scanned with maxLevel 0. Only a missing response
					// is ignored here; authorization errors propagate.
					Set discoveredHomes = discoverHomeSets(url, 0);

					if (discoveredHomes != null)
					{
						candidateSet.addAll(discoveredHomes);
					}
				}
				catch (NoHttpResponseException e)
				{
					// no such host
				}
			}

		}
		// This is never null; an empty set means no home was found.
		return candidateSet;
	}

	/**
	 * Recursively scan calendars till a specified maxLevel is reached.
	 * 
	 * @param home
	 * @param calendars
	 * @param maxLevel
	 * @throws IOException
	 * @throws DavException
	 * @throws AuthorizationException
	 */
	private void scanCalendars(CalendarHomeResource home, List calendars, boolean fullCheck, int maxLevel) throws IOException, DavException,
		AuthorizationException
	{
		// Each nested scan gets one level less. A call with 1, as from listCalendars, queries only
		// the given home, and its nested calls return here at once.
		if (maxLevel <= 0)
		{
			// max recursion level reached
			return;
		}

		final URI localBaseUri = home.getUri();
		Logger.verbose("org.dmfs.dav.CalDav", "looking for calendars in " + home);

		// A full check asks only about the home itself (depth 0), which is used when the home is
		// the user URL. Otherwise the home's direct children are listed.
		Iterator resources = queryResourceProperties(home.getUri(), fullCheck ? 0 : 1);
		if (resources != null)
		{
			while (resources.hasNext())
			{
				PropertyResponse propertyResponse = (PropertyResponse) resources.next();

				ResourceTypeProperty resourceType = (ResourceTypeProperty) propertyResponse.getProperty("resourcetype");
				if (resourceType != null)
				{
					Logger.verbose("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));

					if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection"))
						&& resourceType.hasType("urn:ietf:params:xml:ns:caldav:calendar"))
					{
						try
						{
							/*
							 * First we read the properties that are common for each resource - if this fails we drop the resource.
							 */
							CalDavCalendarResource calendarProperties = new CalDavCalendarResource(propertyResponse);

							// check resource-id for duplicates
							String id = calendarProperties.getResourceId();
							// resourceIds must be set before scanning; listCalendars creates it
							// for the whole listing. A calendar reached under two homes with the
							// same resource-id is kept once. Resources without an id are not
							// deduplicated here.
							if (!TextUtils.isEmpty(id))
							{
								if (resourceIds.contains(id))
								{
									Logger.info("org.dmfs.dav.CalDav", "skipping duplicate resource " + calendarProperties.getUri() + " with ressource-id " + id);
									// duplicate id
									continue;
								}
								else
								{
									Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + id + " for " + calendarProperties.getUri());
									// store id
									resourceIds.add(id);
								}
							}
							calendarProperties.setHomeResource(home);

							URI owner = calendarProperties.getOwner();

							if (owner != null)
							{
								// get mailto address from the calendar user addresses
								final Set calendarAdresses = fetchCalendarUserAddresses(owner);
								if (calendarAdresses != null && calendarAdresses.size() > 0)
								{
									Iterator it = calendarAdresses.iterator();
									while (it.hasNext())
									{
										// loop through the list of all addresses to find a mail address
										URI cua = (URI) it.next();
										if ("mailto".equals(cua.getScheme()))
										{
											calendarProperties.setOwnerEmail((cua).getSchemeSpecificPart());
											break;
										}
									}
								}
							}

							calendars.add(calendarProperties);
						}
						catch (IllegalArgumentException e)
						{
							// could not load resource
							Logger.error("org.dmfs.dav.CalDav", "could not load calendar resource at " + propertyResponse.getHref().toString(), e);
						}
					}
					// WebCal subscriptions
					else if (appContext != null && (resourceType.hasType("DAV::collection"))
						&& (resourceType.hasType("http://calendarserver.org/ns/:subscribed")))
					{
						try
						{
							WebCalResource webcalResource = WebCalResource.fromResponse(appContext, propertyResponse);
							calendars.add(webcalResource);
						}
						catch (IllegalArgumentException e)
						{
							// could not load resource
							Logger.error("org.dmfs.dav.CalDav", "could not load subscription resource at " + propertyResponse.getHref().toString(), e);
						}
					}
					// non-calendar collections are scanned for possible calendars
					else if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection"))
						&& !(resourceType.hasType("urn:ietf:params:xml:ns:carddav:addressbook"))
						&& !(resourceType.hasType("http://calendarserver.org/ns/:calendar-proxy-write"))
						&& !(resourceType.hasType("http://calendarserver.org/ns/:calendar-proxy-read"))
						&& !(resourceType.hasType("http://calendarserver.org/ns/:notification"))
						&& !(resourceType.hasType("urn:ietf:params:xml:ns:caldav:schedule-inbox"))
						&& !(resourceType.hasType("http://yahoo.com/ns/:mountpoint"))
						// exclude the current url
						&& !(propertyResponse.getHref().getPath().equals(localBaseUri.getPath()))
						// exclude the current url (part 2, with trailing '/' taken off)
						&& !(propertyResponse.getHref().getPath().equals(localBaseUri.getPath().substring(0, localBaseUri.getPath().length() - 1))))

					{
						// Only collections that are not calendars, address books, proxies,
						// notifications, inboxes or mount points get here. The home itself is also
						// excluded: its path minus the final character is compared, e.g.
						// /dav/home/ gives /dav/home.
						Logger.verbose("org.dmfs.dav.CalDav", "non-calendar collection found at " + propertyResponse.getHref().toString());

						try
						{
							// The href is resolved against the home URI, so relative and absolute
							// hrefs both work, and the new home keeps the current owner. An
							// authorization error or OutOfMemoryError in the sub-scan skips only
							// that collection.
							scanCalendars(new CalendarHomeResource(localBaseUri.resolve(home.getUri().resolve(propertyResponse.getHref()))).withOwner(home.getOwner()),
								calendars, false, maxLevel - 1);
						}
						catch (AuthorizationException e)
						{
							// just ignore insufficient permissions
							Logger.verbose("org.dmfs.dav.CalDav", "got authorization error during scan of " + propertyResponse.getHref().toString() + " - ignoring ...");
						}
						catch (OutOfMemoryError e)
						{
							// just ignore due to low mem
							Logger.verbose("org.dmfs.dav.CalDav", "ran out of memory during scan of " + propertyResponse.getHref().toString() + " - ignoring ...");
						}
					}
					// Yahoo special mount-points
					else if ((resourceType.hasType("http://yahoo.com/ns/:mountpoint")))
					{
						// The mount point is first resolved to a path. A null path is skipped, and
						// any exception while scanning it is logged and ignored.
						final String resourcePath = resolveMountpoint(propertyResponse.getHref().toString());
						try
						{
							Logger.info("org.dmfs.dav.CalDav", "resolved mountpoint " + propertyResponse.getHref().toString() + " to " + resourcePath);

							if (resourcePath != null)
							{
								scanCalendars(new CalendarHomeResource(localBaseUri.resolve(resourcePath)).withOwner(home.getOwner()), calendars, false,
									maxLevel - 1);
							}
						}
						catch (AuthorizationException e)
						{
							// just ignore insufficient permissions
							Logger.verbose("org.dmfs.dav.CalDav", "got authorization error during scan of " + resourcePath + " - ignoring ...");
						}
						catch (OutOfMemoryError e)
						{
							// just ignore due to low mem
							Logger.verbose("org.dmfs.dav.CalDav", "ran out of memory during scan of " + resourcePath + " - ignoring ...");
						}
						catch (Exception e)
						{
							// ignore any other error
							Logger.verbose("org.dmfs.dav.CalDav", "got an Exception during scan of " + resourcePath + " - ignoring ...");
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private void checkComponent(VCalendar iCalVCalendar, String evUri)
	{
		// Items without a component of componentClass are reported to the listener by their full
		// href, but the calendar is still returned to the caller. Nothing is reported before sync
		// sets componentClass or when no listener is set.
		final Set events = iCalVCalendar.getComponents(componentClass);
		if ((events == null || events.size() == 0) && wrongComponentListener != null)
		{
			if (componentClass != null)
			{
				// seems to be a wrong component type - add it to the list
				wrongComponentListener.addUri(evUri);
				Logger.info("org.dmfs.dav.CalDav", "ignoring item with wrong component: " + evUri.substring(evUri.lastIndexOf('/') + 1));
			}
		}
	}

	private Set resourceIds;

	public String getHeaderValue(String header)
	{
		// This returns the first value of the header from the stored OPTIONS response. It returns
		// null when no OPTIONS response is stored or the header is absent.
		if (davOptions != null)
		{
			List headers = davOptions.getHeaders(header);
			if (headers == null || headers.size() == 0)
			{
				return null;
			}
			Header h = (Header) headers.get(0);
			return h.getValue();
		}
		return null;
	}

	/**
	 * Updates a resource on the remote server using the given etag.
	 * 
	 * @param resourcePath
	 * @param etag
	 * @param iCalendar
	 * @return new etag
	 * @throws DavException
	 * @throws AuthorizationException
	 * @throws IOException
	 */
	public final String putCalendar(String resourcePath, String etag, VCalendar iCalendar) throws IOException, DavException, AuthorizationException
	{
		// This returns null when the upload fails. A 412 or 500 gets one retry with the etag
		// unquoted.
		return uploadCalendar(resourcePath, etag, iCalendar, false);
	}

	/**
	 * Creates a new resource. If the calendar supports add-member a POST is tried first, otherwise (or if that fails) the data is uploaded with PUT to the
	 * given path.
	 * 
	 * @param collection
	 *            the collection to add the resource to
	 * @param resourcePath
	 *            the path to use for a PUT upload
	 * @return the href and etag of the new resource
	 */
	public final CreateResult createEvent(CalendarCollection collection, String resourcePath, VCalendar iCalendar) throws IOException, DavException,
		AuthorizationException
	{
		AbstractCalendarResource resource = collection.getResource();
		CreateResult result;
		// The add-member POST is used only for CalDAV calendars that advertise an add-member URI.
		// If the POST fails, the PUT below runs instead.
		if (resource instanceof CalDavCalendarResource && ((CalDavCalendarResource) resource).getAddMemberUri() != null)
		{
			Logger.info("org.dmfs.dav.CalDav", "using add-member on '" + ((CalDavCalendarResource) resource).getAddMemberUri() + "' to create event");
			CalDavCalendarResource calendarResource = (CalDavCalendarResource) resource;
			AddMemberRequest addMemberRequest = new AddMemberRequest(calendarResource.getAddMemberUri());
			addMemberRequest.setContentType("text/calendar; charset=utf-8");
			CalendarRequestEntity iCalEntityLog = new CalendarRequestEntity(iCalendar);
			addMemberRequest.setEntity(iCalEntityLog);
			result = new CreateResult();
			if (execute(addMemberRequest))
			{
				result.etag = addMemberRequest.getEtag();
				String location = addMemberRequest.getLocation();
				// Without a Location header, result.href stays null.
				if (location != null)
				{
					result.href = baseUri.resolve(location).toString();
				}

				if (TextUtils.equals("no etag returned by david webbox", result.etag) || TextUtils.equals("no etag returned", result.etag)
					|| TextUtils.isEmpty(result.etag))
				{
					// create a dummy etag
					result.etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
					dummyEtagUsed = true;
				}

				if (result.etag != null && (result.etag.startsWith("w/") || result.etag.startsWith("W/")))
				{
					// strip the weak etag prefix
					result.etag = StringUtils.unquote(result.etag.substring(2));
				}
			}
			else
			{
				Logger.debug("org.dmfs.dav.CalDav", "could not upload data:\n");
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				iCalEntityLog.writeTo(content);
				Logger.debug("org.dmfs.dav.CalDav", content.toString());
				result = null;
			}
			// result is null only after a failed POST.
			if (result != null)
			{
				return result;
			}
			Logger.error("org.dmfs.dav.CalDav", "add-member POST failed, falling back to PUT");
		}
		Logger.info("org.dmfs.dav.CalDav", "using PUT to create event");
		result = new CreateResult();
		// The href is the path as given, not resolved. The etag is null if the upload failed, but
		// result itself is never null here.
		result.href = resourcePath;
		result.etag = uploadCalendar(resourcePath, null, iCalendar, true);
		return result;
	}

	/**
	 * Syncs the calendar at the base URI. If a sync-token is given a sync-collection report is used, otherwise a calendar-query or a PROPFIND. After the
	 * calendar has been synced the uris that have been changed can be resolved by getChangedHrefs() and the uris of calendar items that have been deleted
	 * from the server can be resolved by getRemovedHrefs().<br>
	 * <br>
	 * 
	 * @param syncToken
	 *            the sync-token from the last sync of this resource, empty for the 'initial sync' or null to not use sync-collection
	 * @param checkOnlyVTodos
	 *            true to look for VTODOs, false to look for VEVENTs
	 * @param usePropFind
	 *            true to use PROPFIND instead of a calendar-query
	 * @throws IOException
	 * @throws DavException
	 * @throws NotFoundException
	 * @throws AuthorizationException
	 * @throws ParserException
	 * @throws ParserStateException
	 */
	public void sync(String syncToken, boolean checkOnlyVTodos, boolean usePropFind) throws IOException, DavException, NotFoundException,
		AuthorizationException, ParserException, ParserStateException
	{
		/* we check both cases for the component class */
		componentClass = checkOnlyVTodos ? VTodo.class : VEvent.class;

		int retryCount = 5;

		while (true)
		{

			try
			{
				// A null token skips sync-collection entirely. An empty string still uses it, as
				// an initial sync.
				if (syncToken != null)
				{
					Logger.verbose("org.dmfs.dav.CalDav", "using sync-collection");

					final String componentFilter = checkOnlyVTodos ? "VTODO" : "VEVENT";

					// These are cleared on every pass, so after a retry the sets hold only the
					// last attempt's results.
					changedHrefs.clear();
					removedHrefs.clear();
					notFoundHrefs.clear();

					// sync-collection method
					SyncCollectionRequest syncCollectionRequest = new SyncCollectionRequest(baseUri);
					// The limit set next is resultLimit, where 0 means no limit. The catch block
					// below resets it to 0 after a 507 or 403 and retries.
					syncCollectionRequest.setMinimal();
					// set truncaton
					syncCollectionRequest.setLimit(resultLimit);
					// set token
					syncCollectionRequest.setSyncToken(syncToken);

					/* request etags and href */
					syncCollectionRequest.addProperty(Property.of("getetag"));
					syncCollectionRequest.addProperty(Property.of("getcontenttype"));

					// handle the response
					syncCollectionRequest.setResponseHandler(new SyncResponseHandler(this, componentFilter, syncToken));
					if (execute(syncCollectionRequest))
					{
						Logger.verbose("org.dmfs.dav.CalDav", "sync-token: " + syncCollectionRequest.getSyncToken());
						this.syncToken = syncCollectionRequest.getSyncToken();
						// This is true only when the token sent was non-empty. An initial sync
						// with "" reports false even though it used sync-collection.
						syncCollectionActive = !TextUtils.isEmpty(syncToken);
						calendarQueryActive = false;
					}
					else
					{
						// if sync-collection fails, throw error (retrying will be triggered by the out of try-catch-block)
						if (syncCollectionRequest.getStatusCode() == HttpStatus.SC_NOT_FOUND)
						{
							throw new NotFoundException("sync-collection on '" + baseUri.toString() + "' failed with 404 Not Found "
								+ syncCollectionRequest.getResponseMessage());
						}
						else
						{
							throw new HttpStatusException(syncCollectionRequest.getStatusCode(), "sync-collection", syncCollectionRequest.getResponseMessage());
						}
					}
				}
				else if (!usePropFind)
				{
					syncCollectionActive = false;
					calendarQueryActive = true;

					Logger.verbose("org.dmfs.dav.CalDav", "using calendar-query");

					final CalendarQueryFilter filter = new CalendarQueryFilter();
					if (checkOnlyVTodos)
					{
						/*
						 * select only VTODOs
						 */
						filter.setComponentFilter(new ComponentFilter("VCALENDAR").addComponent(new ComponentFilter("VTODO")));
					}
					else
					{
						/*
						 * select only VEVENTs
						 */
						final ComponentFilter veventFilter = new ComponentFilter("VEVENT");
						if (rangeStart != null && rangeEnd != null)
						{
							veventFilter.setTimeRange(new TimeRangeFilter(rangeStart, rangeEnd));
						}
						else
						{
							// calendarQueryActive stays true only for a range-limited VEVENT query
							// or for any VTODO query. An unbounded VEVENT query clears it, which
							// also keeps a 500 from switching to PROPFIND.
							calendarQueryActive = false;
						}
						filter.setComponentFilter(new ComponentFilter("VCALENDAR").addComponent(veventFilter));
					}

					changedHrefs.clear();
					removedHrefs.clear();
					notFoundHrefs.clear();

					// calendar-query method
					CalendarQueryRequest calendarQueryRequest = new CalendarQueryRequest(baseUri);

					/* request etags and href */
					calendarQueryRequest.addProperty(Property.of("getetag"));
					calendarQueryRequest.addProperty(Property.of("getcontenttype"));

					final String calendarPath = baseUri.getPath();

					calendarQueryRequest.setFilter(filter);
					// handle the response
					calendarQueryRequest.setResponseHandler(new CalendarQueryResponseHandler(this, calendarPath));
					if (execute(calendarQueryRequest))
					{
						/* nothing to do. We have to check the etag if we already have this version of event */
					}
					else
					{
						// if calendar-query fails, throw error (retrying will be triggered by the out of try-catch-block)
						if (calendarQueryRequest.getStatusCode() == HttpStatus.SC_NOT_FOUND)
						{
							throw new NotFoundException("calendar query on '" + baseUri.toString() + "' failed with 404 Not Found "
								+ calendarQueryRequest.getResponseMessage());
						}
						else
						{
							throw new HttpStatusException(calendarQueryRequest.getStatusCode(), "calendar-query", calendarQueryRequest.getResponseMessage());
						}
					}
				}
				else
				{
					syncCollectionActive = false;
					calendarQueryActive = false;

					final String componentFilter = checkOnlyVTodos ? "VTODO" : "VEVENT";

					Logger.warn("org.dmfs.dav.CalDav", "using propfind request!");

					changedHrefs.clear();
					removedHrefs.clear();
					notFoundHrefs.clear();

					// propfind method
					PropFindRequest propFindRequest = new PropFindRequest(baseUri);

					propFindRequest.setDepth(1);

					/* request etags and href */
					propFindRequest.addProperty(Property.of("getetag"));
					propFindRequest.addProperty(Property.of("getcontenttype"));

					final String calendarPath = baseUri.getPath();

					// handle the response
					propFindRequest.setResponseHandler(new PropFindResponseHandler(this, calendarPath, componentFilter));
					if (execute(propFindRequest))
					{
						/* nothing to do. We have to check the etag if we already have this version of event */
					}
					else
					{
						// if PROPFIND fails, throw error (retrying will be triggered by the out of try-catch-block)
						if (propFindRequest.getStatusCode() == HttpStatus.SC_NOT_FOUND)
						{
							throw new NotFoundException("propfind on '" + baseUri.toString() + "' failed with 404 Not Found "
								+ propFindRequest.getResponseMessage());
						}
						else
						{
							throw new HttpStatusException(propFindRequest.getStatusCode(), "propfind", propFindRequest.getResponseMessage());
						}
					}
				}

				// if we are here, we succeeded without exception
				break;

			}
			catch (HttpStatusException e)
			{
				// With a non-empty token, 400, 403, 410 and 412 restart as an initial
				// sync-collection with an empty token. TextUtils.isEmpty("") keeps this branch
				// from firing a second time. A 403 without a token can still reach the limit
				// branch below.
				if ((!TextUtils.isEmpty(syncToken))
					&& (e.status == HttpStatus.SC_FORBIDDEN || e.status == HttpStatus.SC_GONE || e.status == HttpStatus.SC_PRECONDITION_FAILED || e.status == HttpStatus.SC_BAD_REQUEST))
				{
					// retry with a full sync
					Logger.verbose("org.dmfs.dav.CalDav", "sync-collection error, retrying with full sync");
					syncToken = "";
					retryCount--;
				}
				else if (resultLimit > 0 && (e.status == HttpStatus.SC_INSUFFICIENT_STORAGE || e.status == HttpStatus.SC_FORBIDDEN))
				{
					// retry with the limit disabled
					Logger.verbose("org.dmfs.dav.CalDav", "insufficient storage error, retrying without limit");
					resultLimit = 0;
					retryCount--;
				}
				else if (--retryCount > 0 && e.status == HttpStatus.SC_INTERNAL_SERVER_ERROR && calendarQueryActive)
				{
					Logger.warn("org.dmfs.dav.CalDav", "Server error when doing a calendar query. Is this an ownCloud Server? Retrying WebDAV method");

					/*
					 * try using propFind instead!
					 */
					usePropFind = true;
				}
				else if (retryCount > 0 && e.status >= 500)
				{
					// retry
					Logger.warn("org.dmfs.dav.CalDav", "Server error - retrying up to " + retryCount + " times");
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Implements WebDAV calendar-multiget
	 * 
	 * @param changedArrayList
	 *            List of hrefs that should be loaded
	 */
	public void multiget(List changedArrayList)
	{
		// A null or empty list sends nothing and keeps the previously prefetched calendars.
		if (changedArrayList != null && changedArrayList.size() != 0)
		{

			Logger.verbose("org.dmfs.dav.CalDav", "multiget called");

			/* delete old prefeteched calendar */
			prefetchedCalendars.clear();

			MultigetRequest multigetRequest = new MultigetRequest(baseUri);

			multigetRequest.addProperty(Property.of("getetag"));
			multigetRequest.addProperty(Property.ofNamespace("calendar-data", "urn:ietf:params:xml:ns:caldav"));

			// set the hrefs of the events we like to load
			multigetRequest.setHrefs(changedArrayList);

			// give the MULTIGET-Response to an handler to parse it
			multigetRequest.setResponseHandler(new CalendarDataHandler(this));

			try
			{
				if (!execute(multigetRequest))
				{
					Logger.verbose("org.dmfs.dav.CalDav", "multiget failed with code " + multigetRequest.getStatusCode());

					// Only the host matched here gets up to two extra attempts on 5xx. All errors
					// in this method are only printed, never thrown.
					if (multigetRequest.getStatusCode() >= 500 && baseUri.getHost().contains("yahoo.com"))
					{
						// retry for yahoo
						Logger.verbose("org.dmfs.dav.CalDav", "retrying");
						execute(multigetRequest);
						if (multigetRequest.getStatusCode() >= 500)
						{
							// retry for yahoo
							Logger.verbose("org.dmfs.dav.CalDav", "retrying");
							execute(multigetRequest);
						}
					}
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (AuthorizationException e)
			{
				e.printStackTrace();
			}
			catch (DavException e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void setListener(AccountResourceStore wrongComponentListener)
	{
		this.wrongComponentListener = wrongComponentListener;
	}

	/**
	 * Set the OPTION object received earlier.
	 * 
	 * @param optionsRequest
	 */
	public final void setDavOptions(OptionsRequest optionsRequest)
	{
		this.davOptions = optionsRequest;
	}

	public final void proppatch(PropertyUpdate update) throws IOException, NotFoundException, AuthorizationException
	{

		PropPatchBody propPatch = new PropPatchBody(connection);
		// Removals and updates may each be null and are then skipped.
		if (update.getRemovals() != null)
		{
			// add properties to remove
			Iterator it = update.getRemovals().iterator();
			while (it.hasNext())
			{
				propPatch.removeProperty((DataKey) it.next());
			}
		}
		if (update.getUpdates() != null)
		{
			// add properties to set
			Iterator it = update.getUpdates().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry property = (Map.Entry) it.next();
				propPatch.setProperty((DataKey) property.getKey(), property.getValue());
			}
		}

		RequestExecutor sender = new RequestExecutor(httpClient);
		MultistatusResponse response = null;

		// An UnexpectedStatusException is retried three times and thrown as HttpStatusException on
		// the fourth failure. An empty multistatus is thrown as ClientProtocolException without
		// retry.
		int retryCount = 3; // retry up to three times

		try
		{
			while (true)
			{
				response = null;
				try
				{
					sender.setLenient(!strictMode);
					response = (MultistatusResponse) sender.execute(baseUri, new XmlEntity(propPatch), MultistatusHandlerFactory.create());

					if (response.hasResponses())
					{
						break;
					}
					else
					{
						throw new ClientProtocolException("no reponses in server response");
					}
				}
				catch (ProtocolError e)
				{
					throw new ClientProtocolException("error during PROPPATCH", e);
				}
				catch (ProtocolException e)
				{
					throw new ClientProtocolException("error during PROPPATCH", e);
				}
				catch (ResourceNotFoundException e)
				{
					// resource not found
					throw new NotFoundException("calendar at " + baseUri + " not found");
				}
				catch (UnauthorizedException e)
				{
					// authentication failed
					throw new AuthorizationException("authorization failed", e);
				}
				catch (UnexpectedStatusException e)
				{
					if (retryCount-- == 0)
					{
						throw new HttpStatusException(e.getStatus(), "unexpected error", e.getMessage());
					}
					if (response != null)
					{
						response.release();
					}
				}
			}
		}
		finally
		{
			// This releases the response after success. On the error paths response is null here.
			if (response != null)
			{
				response.release(); // consume content
			}
		}
	}

	public final void setDavPushEnabled(boolean davPushEnabled)
	{
		this.davPushEnabled = davPushEnabled;
	}

	/**
	 * Fetch options and check if this server is a caldav server.
	 * 
	 * @throws IOException
	 * @throws DavException
	 * @throws AuthorizationException
	 */
	public boolean isCalDavServer() throws IOException, DavException, AuthorizationException
	{
		davOptions = new OptionsRequest(baseUri);
		boolean result = execute(davOptions);
		// If there are no DAV headers and the path has at least two slashes, OPTIONS is retried on
		// the parent, e.g. /dav/user/cal/ goes to /dav/user/. davOptions then holds the parent's
		// answer for every later check.
		if (result && davOptions.lacksDavHeader())
		{
			// if no DAV headers have been found, check for working around Zimbra "shared resources" bug

			Logger.info("org.dmfs.dav.CalDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");

			String path = baseUri.getRawPath();
			if (path != null && path.indexOf("/") != path.lastIndexOf("/"))
			{
				URI workaroundUri = baseUri.resolve("..");
				davOptions = new OptionsRequest(workaroundUri);
				result = execute(davOptions);
				if (result)
				{
					Logger.info("org.dmfs.dav.CalDav", "Workaround for Zimbra 'shared resources bug' triggered!");
					workaroundActive = true;
				}
			}
		}

		// The server is accepted when OPTIONS succeeded and it offers calendar or calendar-access
		// plus PROPFIND, or for the first named host with DAV class 1 and a fixed path. The last
		// host check alone returns true even when OPTIONS failed.
		return result
			&& (((davOptions.hasDavCapability("calendar") || davOptions.hasDavCapability("calendar-access")) && davOptions.allowsMethod("PROPFIND"))
			/* memotoo */
			|| (davOptions.allowsMethod("PROPFIND") && davOptions.allowsMethod("REPORT") && davOptions.hasDavCapability("1")
				&& baseUri.getHost().equals("sync.memotoo.com") && baseUri.getPath().contains("/calDAV/calendar/")))
			|| baseUri.getHost().equals("msync.daum.net") /* daum */;
	}

	/**
	 * Fetch the calendars that are available at this server.
	 * 
	 * @return a list of calendar. The list might me empty.
	 * @throws IOException
	 * @throws DavException
	 * @throws AuthorizationException
	 */
	public final List listCalendars(String user) throws IOException, DavException, AuthorizationException
	{
		// collect any calendars/collections linked from the url
		List calendars = new ArrayList();
		Iterator iterator = null;

		// init candiate list
		ArrayList calendarHomeCandidates = new ArrayList(Arrays.asList(discoveryPaths));
		// Candidates are ordered as follows: the user URL with a slash, then derived prefixes,
		// then discoveryPaths. Each prefix is inserted at index 1, so a later one goes before an
		// earlier one. For example, /srv/caldav.php/u1/ yields [/srv/caldav.php/u1/,
		// /srv/caldav.php/, /.well-known/caldav, /caldav/, /principals/, /].
		if (!TextUtils.isEmpty(user))
		{
			calendarHomeCandidates.add(0, user.endsWith("/") ? user : user + "/");

			if (!user.endsWith("caldav/") && user.contains("caldav/"))
			{
				String toAdd = user.substring(0, user.indexOf("caldav/") + "caldav/".length());

				calendarHomeCandidates.add(1, toAdd);

			}
			if (!user.endsWith("caldav.php/") && user.contains("caldav.php/"))
			{
				String toAdd = user.substring(0, user.indexOf("caldav.php/") + "caldav.php/".length());

				calendarHomeCandidates.add(1, toAdd);

			}
			else if (!user.endsWith(".php/") && user.contains(".php/"))
			{
				String toAdd = user.substring(0, user.indexOf(".php/") + ".php/".length());

				calendarHomeCandidates.add(1, toAdd);

			}
		}
		// This is reset for each listing, and scanCalendars relies on it being non-null.
		resourceIds = new HashSet();

		Set calendarHomes = discoverCalendarHomes(calendarHomeCandidates, user);

		if (calendarHomes != null)
		{
			boolean fullCheck = false;
			// If no home was found, the user URL itself is scanned as a home with depth 0.
			if (calendarHomes.size() == 0)
			{
				calendarHomes.add(new CalendarHomeResource(baseUri.resolve(user)));
				fullCheck = true;
			}

			// got a full list of calendar homes
			Iterator homesIt = calendarHomes.iterator();
			while (homesIt.hasNext())
			{
				CalendarHomeResource calendarHome = (CalendarHomeResource) homesIt.next();
				scanCalendars(calendarHome, calendars, fullCheck, 1);
			}

			// rescan the base only if all results are inside it
			boolean allInternal = true;

			Iterator it = calendars.iterator();
			while (it.hasNext())
			{
				AbstractCalendarResource resource = (AbstractCalendarResource) it.next();

				allInternal = allInternal & resource.getUri().getEncodedPath().startsWith(user);
				if (allInternal == false)
				{
					break;
				}
			}

			if (allInternal)
			{
				Logger.verbose("org.dmfs.dav.CalDav", "additionally looking for calendar in " + user);

				try
				{
					iterator = queryResourceProperties(baseUri.resolve(user), 0);
				}
				catch (Exception e)
				{
					// ignore errors
				}

				if (iterator != null)
				{
					while (iterator.hasNext())
					{
						PropertyResponse propertyResponse = (PropertyResponse) iterator.next();

						ResourceTypeProperty resourceType = (ResourceTypeProperty) propertyResponse.getProperty("resourcetype");
						if (resourceType != null)
						{
							Logger.verbose("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceType.getTypes()));

							if ((resourceType.hasType("DAV::collection") || resourceType.hasType(":collection"))
								&& resourceType.hasType("urn:ietf:params:xml:ns:caldav:calendar"))
							{
								try
								{
									/*
									 * First we read the properties that are common for each resource - if this fails we drop the resource.
									 */
									CalDavCalendarResource calendarProperties = new CalDavCalendarResource(propertyResponse);

									String id = calendarProperties.getResourceId();
									if (!TextUtils.isEmpty(id))
									{
										if (resourceIds.contains(id))
										{
											Logger.info("org.dmfs.dav.CalDav",
												"skipping duplicate resource " + calendarProperties.getUri() + " with ressource-id " + id);
											// duplicate id
											continue;
										}
										else
										{
											Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + id + " for " + calendarProperties.getUri());
											// store id
											resourceIds.add(id);
										}
									}

									// need to check for duplicates
									if (!calendars.contains(calendarProperties))
									{
										// A calendar is added only if it is not already collected,
										// going by the resource's equals. Resources with a known
										// resource-id were filtered out above.
										calendars.add(calendarProperties);
									}
								}
								catch (IllegalArgumentException e)
								{
									// could not load resource
									Logger.error("org.dmfs.dav.CalDav", "could not load calendar resource at " + propertyResponse.getHref().toString(), e);
								}
							}
						}
					}
				}
			}
			return calendars;
		}

		// no calendar found
		return null;
	}

	/**
	 * Get the options object.
	 * 
	 * @return
	 */
	public final OptionsRequest getDavOptions()
	{
		return davOptions;
	}

	/**
	 * Get the set of the principal's calendar user addresses.
	 * 
	 * @return a set with all calendar user addresses or null.
	 */
	public final Set getCalendarUserAddressSet()
	{
		return calendarUserAddresses;
	}


	/**
	 * The calendar user addresses of the user's principal, as {@link #listCalendars(String)} found them, or null.
	 */
	public List<String> getCalendarUserAddresses()
	{
		return calendarUserAddresses == null ? null : new ArrayList<String>(calendarUserAddresses);
	}


	/**
	 * The user's address: the first mailto: address without its scheme, else the first calendar user address, or null.
	 */
	public String getUserAddress()
	{
		List<String> addresses = getCalendarUserAddresses();
		if (addresses == null || addresses.isEmpty())
		{
			return null;
		}
		for (String address : addresses)
		{
			if (address.startsWith("mailto:"))
			{
				return address.substring(7);
			}
		}
		return addresses.get(0);
	}

	public void deleteResource(String resourcePath) throws IOException, DavException, AuthorizationException
	{
		if (!TextUtils.isEmpty(resourcePath))
		{
			DeleteRequest deleteRequest = new DeleteRequest(baseUri.resolve(resourcePath));

			execute(deleteRequest);
		}
	}

	/**
	 * Fetch the calendar from a given url, either from the calendars prefetched by multiget or from the server.
	 * 
	 * @param url
	 *            the path to the calendar item
	 * @return the VCalendar from the requested item or null if we got an error.
	 */
	public VCalendar fetchCalendar(String url) throws IOException, DavException, AuthorizationException
	{
		VCalendar iCalVCalendar = null;

		// A prefetched entry is served once and then removed, so a second call for the same href
		// goes to the server. Prefetched calendars get no etag set here.
		if (prefetchedCalendars.containsKey(url))
		{
			/*
			 * for hrefs in prefetchedCalendars we have the iCal previously fetched by a multiGet.
			 */
			iCalVCalendar = (VCalendar) prefetchedCalendars.get(url);

			// remove this prefetched calendar from prefetched calendar list!
			prefetchedCalendars.remove(url);

			checkComponent(iCalVCalendar, url);
		}
		else
		{
			Logger.verbose("org.dmfs.dav.CalDav", "receiving calendar from url: " + url);

			// get a resource via HTTP get method
			GetRequest getMethod = new GetRequest(baseUri.resolve(url));

			boolean result = execute(getMethod);

			if (result)
			{
				try
				{
					// The parser is created once and reused with each new stream.
					if (icalParser == null)
					{
						// init the parser
						icalParser = new MimeDirParser(getMethod.getContentStream(), "UTF-8", 29);
					}
					else
					{
						// change input stream to current calendar item
						icalParser.setInput(getMethod.getContentStream());
					}

					iCalVCalendar = (VCalendar) MimeDirFactory.parse(icalParser, 93);

					// On success the etag is unquoted and stored on the calendar. Any parse error
					// returns null after the entity is freed.
					if (iCalVCalendar != null)
					{
						// set etag to calendar
						iCalVCalendar.setEtag(StringUtils.unquote(getMethod.getEtag()));
						getMethod.getEntity().consumeContent(); // free ressource
						// check component type
						checkComponent(iCalVCalendar, url);
						return iCalVCalendar;
					}
				}
				// can not parse calendar, ignore it
				catch (Exception e)
				{
					Logger.verbose("org.dmfs.dav.CalDav", " " + e.getMessage());
					e.printStackTrace();
				}
			}
			if (getMethod.getEntity() != null)
			{
				getMethod.getEntity().consumeContent();
			}
			iCalVCalendar = null;
		}
		return iCalVCalendar;
	}

	/**
	 * True, if any workaround was used during the requests.
	 * 
	 * @return true if any workaround was used, otherwise false
	 */
	public final boolean isWorkaroundActive()
	{
		return workaroundActive;
	}

	/**
	 * Gets the etag of an item by its href.
	 * 
	 * @param href
	 * @return
	 */
	public String getEtag(String href)
	{
		return (String) hrefToEtag.get(href);
	}

	/**
	 * Fetches the properties of the calendar collection at the base URI.
	 * 
	 * @return
	 * @throws IOException
	 * @throws NotFoundException
	 * @throws AuthorizationException
	 */
	public AbstractCalendarResource fetchCalendarResource() throws IOException, NotFoundException, AuthorizationException
	{
		PropFindBody propFind = new PropFindBody(connection, Depth.zero);
		propFind.addProperty(WebDavProperties.RESOURCE_TYPE);
		propFind.addProperty(AclProperties.CURRENT_USER_PRIVILEGE_SET);
		propFind.addProperty(CalDavProperties.CALENDAR_HOME_SET);
		propFind.addProperty(WebDavProperties.DISPLAYNAME);
		propFind.addProperty(WebDavProperties.SUPPORTED_REPORT_SET);

		// For this host only resource type, privileges and home set are requested.
		final boolean daumWorkaround = "msync.daum.net".equals(baseUri.getHost());

		if (!daumWorkaround)
		{
			propFind.addProperty(SyncProperties.SYNC_TOKEN);
			propFind.addProperty(CalDavProperties.SCHEDULE_DEFAULT_CALENDAR_URL);
			propFind.addProperty(CalendarServerProperties.GETCTAG);
			propFind.addProperty(WebCalProperties.SOURCE);
			propFind.addProperty(AppleProperties.CALENDAR_COLOR);
			propFind.addProperty(WebCalProperties.REFRESH_RATE);

			if (davPushEnabled)
			{
				propFind.addProperties(SubscribeProperties.SUBSCRIBE_URL, SubscribeProperties.SUPPORTED_TRANSPORT_SET, SubscribeProperties.TOPIC);
			}

			propFind.addProperty(ExtraProperties.SUPPORTED_COMPONENTS);
			propFind.addProperty(ExtraProperties.TIME_ZONE);
			propFind.addProperty(ExtraProperties.DESCRIPTION);
		}
		else
		{
			Logger.info("org.dmfs.dav.CalDav", "daum.net workaround triggered");
		}

		RequestExecutor sender = new RequestExecutor(httpClient);

		MultistatusResponse response = null;

		// An unexpected status is retried three times after the first attempt, with no wait in
		// between. An empty multistatus ends with ClientProtocolException.
		int retryCount = 3; // retry up to three times

		while (true)
		{
			try
			{

				// run the propfind request
				response = (MultistatusResponse) sender.execute(baseUri, new XmlEntity(propFind), MultistatusHandlerFactory.create());

				if (response.hasResponses())
				{
					break;
				}
				else
				{
					throw new ClientProtocolException("no reponses in server response");
				}
			}
			catch (ProtocolError e)
			{
				throw new ClientProtocolException("error during PROPFIND", e);
			}
			catch (ProtocolException e)
			{
				throw new ClientProtocolException("error during PROPFIND", e);
			}
			catch (ResourceNotFoundException e)
			{
				// resource not found
				throw new NotFoundException("calendar at " + baseUri + " not found");
			}
			catch (UnauthorizedException e)
			{
				// authentication failed
				throw new AuthorizationException("authorization failed", e);
			}
			catch (UnexpectedStatusException e)
			{
				if (retryCount-- == 0)
				{
					throw new HttpStatusException(e.getStatus(), "unexpected error", e.getMessage());
				}
			}
		}

		final ResourceResponse resources = response.getProperties();
		response.consume();
		// davOptions is null unless isCalDavServer or setDavOptions ran first.
		return new CalDavCalendarResource(resources, davOptions);
	}

	public String normalizeUrl(final String resourcePath)
	{
		// Every character other than letters, digits, '_', '.' and '-' is dropped, slashes
		// included, before resolving, e.g. "a b/1.ics" becomes "ab1.ics" under baseUri.
		return baseUri.resolve(NON_ID_CHARS.matcher(resourcePath).replaceAll("")).toString();
	}

	/**
	 * Returns the hrefs of the removed resources.
	 * 
	 * @return
	 */
	public Iterator getRemovedHrefs()
	{
		return removedHrefs.iterator();
	}

	/**
	 * Returns the hrefs of the changed resources.
	 * 
	 * @return
	 */
	public Iterator getChangedHrefs()
	{
		return changedHrefs.iterator();
	}

	/**
	 * Returns the href's which where not found on the server.
	 * 
	 * @return
	 */
	public Iterator getNotFoundHrefs()
	{
		return notFoundHrefs.iterator();
	}

	/**
	 * Resets the lists of changed, removed and not found hrefs.
	 */
	public void resetChanges()
	{
		changedHrefs.clear();
		removedHrefs.clear();
		notFoundHrefs.clear();
		// After a reset, isSyncCollection reports true and isCalendarQuery false until the next
		// sync.
		syncCollectionActive = true;
		calendarQueryActive = false;
	}

	/**
	 * Returns if the current CalDavClient has needed to use a dummy ETag for an upload.
	 * 
	 * @return
	 */
	public boolean hasDummyEtag()
	{
		return dummyEtagUsed;
	}

	/**
	 * True, if the last sync used sync-collection with a sync token.
	 * 
	 * @return
	 */
	public boolean isSyncCollection()
	{
		return syncCollectionActive;
	}

	/**
	 * True, if the last update of the resource was done with use of calendar queries on the server.
	 * 
	 * @return
	 */
	public boolean isCalendarQuery()
	{
		return calendarQueryActive;
	}

}
