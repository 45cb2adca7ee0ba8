/*
 * Collects the parts of a notification through chained setters and shows it with post, which can
 * be called again to repost under the same tag and id. Title and text fall back to the message
 * where they are unset, and the expanded text prefers the message over the text. On platforms with
 * channels every report goes to one channel named after the app.
 */
package org.dmfs.bugNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Posts a notification about a problem the user can act on (or a developer should know about).
 */
public final class BugReport
{
	private final static String CHANNEL = "problems";

	private final Context context;
	private String title;
	private String ticker;
	private String text;
	private String actionLabel;
	private String message;
	private boolean autoCancel;
	private boolean silent;
	private boolean persistent;
	private String tag;
	/**
	 * Defaults to 1, so reports that set neither id nor tag replace each other.
	 */
	private int notificationId = 1;


	public BugReport(Context context)
	{
		this.context = context;
	}


	public BugReport setTitle(int title)
	{
		// The resource is resolved at once, with the context's current configuration.
		this.title = context.getString(title);
		return this;
	}


	public BugReport setTitle(String title)
	{
		this.title = title;
		return this;
	}


	/**
	 * Whether the logs go with the report; the message holds them here.
	 */
	public BugReport setAttachLogs(boolean attachLogs)
	{
		return this;
	}


	/**
	 * Whether the report leaves out the sender; this app sends none.
	 */
	public BugReport setAnonymous(boolean anonymous)
	{
		return this;
	}


	public BugReport setTicker(int ticker)
	{
		this.ticker = context.getString(ticker);
		return this;
	}


	public BugReport setText(int text)
	{
		this.text = context.getString(text);
		return this;
	}


	public BugReport setActionLabel(int label)
	{
		actionLabel = context.getString(label);
		return this;
	}


	public BugReport setMessage(String message)
	{
		this.message = message;
		return this;
	}


	public BugReport setAutoCancel(boolean autoCancel)
	{
		this.autoCancel = autoCancel;
		return this;
	}


	public BugReport silent()
	{
		silent = true;
		return this;
	}


	public BugReport setTag(String tag)
	{
		this.tag = tag;
		return this;
	}


	public BugReport setNotificationId(int id)
	{
		notificationId = id;
		return this;
	}


	public BugReport persistent()
	{
		persistent = true;
		return this;
	}


	/**
	 * Whether the user is offered to send the report; this app sends none.
	 */
	public BugReport setReportable(boolean reportable)
	{
		return this;
	}


	public void post()
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel's importance follows silent: low for silent reports, default otherwise.
			// Creating an existing channel again doesn't fail.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getApplicationInfo().loadLabel(context.getPackageManager()),
				silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
			// Before channels, silent changes nothing, since it only sets the channel importance.
			builder = new Notification.Builder(context, CHANNEL);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		// The same system error icon is used for every report.
		builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(title != null ? title : message).setTicker(ticker)
			.setContentText(text != null ? text : message).setStyle(new Notification.BigTextStyle().bigText(message != null ? message : text))
			.setAutoCancel(autoCancel).setOngoing(persistent);
		if (actionLabel != null)
		{
			builder.addAction(android.R.drawable.ic_menu_info_details, actionLabel, null);
		}
		// A null tag is allowed, in which case the id alone identifies the notification.
		manager.notify(tag, notificationId, builder.build());
	}
}
