package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;

/**
 * A client for a calendar subscription (webcal): it GETs the iCalendar file and offers its events as read-only resources, one per UID, each known by
 * the URL of the file with the UID as fragment and an ETag made from its content.
 */
public final class WebCalClient extends CalDavClient
{
	private final Context context;
	private final String url;
	private final Map<String, VCalendar> items = new LinkedHashMap<String, VCalendar>();
	private final Map<String, String> etags = new LinkedHashMap<String, String>();
	private boolean loaded = false;


	public WebCalClient(Context context, String url)
	{
		super(context, url);
		this.context = context;
		this.url = url;
	}


	/**
	 * Reads the file once and splits it into one calendar per UID.
	 */
	private void load() throws IOException, DavException, AuthorizationException
	{
		if (loaded)
		{
			return;
		}
		VCalendar calendar = super.fetchCalendar(url);
		if (calendar == null)
		{
			throw new NotFoundException("no calendar at " + url);
		}
		loaded = true;
		List<MimeDirComponent> shared = new ArrayList<MimeDirComponent>();
		for (MimeDirComponent component : calendar.getComponents(MimeDirComponent.class))
		{
			if (!(component instanceof VEvent) && !(component instanceof VTodo))
			{
				shared.add(component);
			}
		}
		for (MimeDirComponent event : calendar.getComponents(VEvent.class))
		{
			MimeDirEntity uid = event.getEntity("UID");
			String href = url + "#" + Uri.encode(uid instanceof TextEntity ? ((TextEntity) uid).getText() : event.toString());
			VCalendar item = items.get(href);
			if (item == null)
			{
				item = new VCalendar();
				for (MimeDirEntity entity : calendar.getAllEntities())
				{
					item.addEntity(entity);
				}
				for (MimeDirComponent component : shared)
				{
					item.addComponent(component);
				}
				items.put(href, item);
			}
			item.addComponent(event);
		}
		for (Map.Entry<String, VCalendar> item : items.entrySet())
		{
			etags.put(item.getKey(), Integer.toHexString(item.getValue().toString().hashCode()));
		}
	}


	/**
	 * A subscription needs no DAV server.
	 */
	@Override
	public boolean isCalDavServer()
	{
		return true;
	}


	/**
	 * Returns the read-only collection of the subscription.
	 */
	@Override
	public AbstractCalendarResource fetchCalendarResource() throws IOException, NotFoundException, AuthorizationException
	{
		try
		{
			load();
		}
		catch (NotFoundException e)
		{
			throw e;
		}
		catch (DavException e)
		{
			throw new IOException("can't load " + url, e);
		}
		PropertyResponse response = new PropertyResponse(URI.create(url));
		TextProperty source = new TextProperty("source", "http://calendarserver.org/ns/");
		source.appendText(url);
		response.addProperty(source);
		return WebCalResource.fromResponse(context, response);
	}


	@Override
	public void sync(String syncToken, boolean checkOnlyVTodos, boolean usePropFind) throws IOException, DavException, AuthorizationException
	{
		load();
	}


	@Override
	public void multiget(List hrefs)
	{
	}


	@Override
	public VCalendar fetchCalendar(String href)
	{
		return items.get(href);
	}


	@Override
	public String getEtag(String href)
	{
		return etags.get(href);
	}


	@Override
	public Iterator getChangedHrefs()
	{
		return items.keySet().iterator();
	}


	@Override
	public Iterator getRemovedHrefs()
	{
		return Collections.emptyList().iterator();
	}


	/**
	 * The file lists all events, so an event that isn't in it has been removed.
	 */
	@Override
	public boolean isSyncCollection()
	{
		return false;
	}
}
