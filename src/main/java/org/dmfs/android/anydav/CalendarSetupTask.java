/*
 * Writes the discovered calendars into the account's local stores in the background. Each resource
 * becomes a sync-client calendar, a task list, or both, depending on its component types and the
 * user's settings. The account name, calendar list and selected indexes come from either
 * authenticator activity. selectedKeys is matched against calendar indexes, so it must hold
 * Integers. Inserts are batched and flushed at the end, and doInBackground returns null.
 */
package org.dmfs.android.anydav;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.dmfs.calendarsync.CalendarSyncClient;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.tasks.ProviderTaskStore;
import org.dmfs.webcal.WebCalResource;

/**
 * Background task to setup caldav sync structures.
 */
final class CalendarSetupTask extends AsyncTask<Object, Integer, Object>
{
	private final Context context;
	private final String accountName;
	private final List<AbstractCalendarResource> calendars;
	private final List<?> selectedKeys;


	/**
	 * Reads the data from the first activity but uses the second as the context.
	 */
	public CalendarSetupTask(AuthenticatorActivity activity, AuthenticatorActivity inactivity)
	{
		this(inactivity, activity.accountName, activity.caldavData, activity.selectedKeys);
	}


	public CalendarSetupTask(OAuthAuthenticatorActivity activity, OAuthAuthenticatorActivity inactivity)
	{
		this(inactivity, activity.accountName, activity.calendarData, activity.selectedKeys);
	}


	/**
	 * The lists are kept as references, so changes made to them during the run are seen by the
	 * task.
	 */
	private CalendarSetupTask(Context context, String accountName, List<AbstractCalendarResource> calendars, List<?> selectedKeys)
	{
		this.context = context;
		this.accountName = accountName;
		this.calendars = calendars;
		this.selectedKeys = selectedKeys;
	}


	@Override
	protected final Object doInBackground(Object... params)
	{
		boolean enableVtodo = org.dmfs.caldav.authenticator.AuthenticatorActivity.isTasksEnabled(context);
		boolean enableVevent = org.dmfs.caldav.authenticator.AuthenticatorActivity.isCalendarEnabled(context);
		AuthenticatorActivity.readBooleanSetting(context);
		// The task authority and store are created only when tasks are enabled. The VTODO branch
		// and the flush check the same flag, so the null store is never touched.
		String tasksAuthority = enableVtodo ? org.dmfs.caldav.authenticator.AuthenticatorActivity.getTasksAuthority(context) : null;

		CalendarSyncClient calendarClient = new CalendarSyncClient(context, new Account(accountName, context.getString(R.string.account_type)));
		ProviderTaskStore taskStore = enableVtodo ? (new ProviderTaskStore(context, accountName, context.getString(R.string.account_type), tasksAuthority)) : null;

		for (int i = 0; i < calendars.size(); ++i)
		{
			AbstractCalendarResource calendarResource = calendars.get(i);
			String calendarUrl = calendarResource.getUri().toString();
			boolean readOnly = false;

			if (calendarResource instanceof CalDavCalendarResource)
			{
				// encapsulate in caldav:// url
				calendarUrl = "caldav" + calendarUrl.substring(4);
				CalDavCalendarResource cdres = (CalDavCalendarResource) calendarResource;
				// A calendar is writable if it has any of the write, write-content, all or
				// write-acl privileges; otherwise it is stored read-only.
				readOnly = !(cdres.hasPrivilege(Privilege.write) || cdres.hasPrivilege(Privilege.write_content) || cdres.hasPrivilege(Privilege.all)
					|| cdres.hasPrivilege(Privilege.write_acl));
			}
			else if (calendarResource instanceof WebCalResource)
			{
				// encapsulate in webcal:// url
				calendarUrl = "webcal" + calendarUrl.substring(4);
				((WebCalResource) calendarResource).prepare(context);
				// Webcal resources are stored read-only, after prepare has run with the context.
				readOnly = true;
			}

			// A calendar that supports only VTIMEZONE is added both as an event calendar and as a
			// task list. contains(i) boxes i to an Integer, so only Integer keys can match.
			if (enableVevent && (calendarResource.supportsComponentType(ComponentType.VEVENT) || calendarResource.supportsOnlyComponentType(ComponentType.VTIMEZONE)))
			{
				calendarClient.addCalendarWithOptions(calendarResource.getDisplayName(), calendarUrl, calendarResource.getColor(),
					selectedKeys.contains(i), readOnly);
			}
			if (enableVtodo && (calendarResource.supportsComponentType(ComponentType.VTODO) || calendarResource.supportsOnlyComponentType(ComponentType.VTIMEZONE))
				&& !(calendarResource instanceof WebCalResource)) // no vtodo for webcal please
			{
				taskStore.insertList(calendarResource.getDisplayName(), calendarUrl, calendarResource.getColor(), selectedKeys.contains(i));
			}
		}

		// Batched inserts reach the providers only when flushed; each flag matches the one used to
		// create its store.
		if (enableVevent)
		{
			calendarClient.flushBatches();
		}
		if (enableVtodo)
		{
			taskStore.flushBatches();
		}

		return null;
	}

}
