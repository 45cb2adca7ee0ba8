package org.dmfs.android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import org.dmfs.android.notifications.parameters.ContextParameters;
import org.dmfs.xmlobjects.pull.ParserException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a {@link Notification} from an XML resource of the form
 * 
 * <pre>
 * &lt;notification android:label="channel name" android:icon="..." android:title="..." android:text="..."&gt;
 *     &lt;action android:icon="..." android:title="..." android:action="broadcast action" /&gt;
 * &lt;/notification&gt;
 * </pre>
 * 
 * Each action sends its broadcast to the package that the {@link ContextParameters} name. The notification goes to the channel
 * that the label names (the label's resource name is the channel id), which is created on platforms that have channels.
 */
public final class NotificationInflater
{
	private final static String ANDROID = "http://schemas.android.com/apk/res/android";


	private NotificationInflater()
	{
	}


	public static Notification inflate(Context context, int xmlResId, ContextParameters parameters) throws IOException, XmlPullParserException,
		ParserException
	{
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try
		{
			NotificationCompat.Builder builder = null;
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				if (type != XmlPullParser.START_TAG)
				{
					continue;
				}
				if (builder == null && "notification".equals(parser.getName()))
				{
					builder = new NotificationCompat.Builder(context, channel(context, parser)).setSmallIcon(icon(parser))
						.setContentTitle(text(context, parser, "title")).setContentText(text(context, parser, "text")).setAutoCancel(true);
				}
				else if (builder != null && "action".equals(parser.getName()))
				{
					Intent intent = new Intent(parser.getAttributeValue(ANDROID, "action")).setPackage(parameters.getPackageName());
					int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
					builder.addAction(icon(parser), text(context, parser, "title"), PendingIntent.getBroadcast(context, 0, intent, flags));
				}
				else
				{
					throw new ParserException("unexpected element <" + parser.getName() + "> at " + parser.getPositionDescription());
				}
			}
			if (builder == null)
			{
				throw new ParserException("no <notification> element");
			}
			return builder.build();
		}
		finally
		{
			parser.close();
		}
	}


	private static int icon(XmlResourceParser parser) throws ParserException
	{
		int icon = parser.getAttributeResourceValue(ANDROID, "icon", 0);
		if (icon == 0)
		{
			throw new ParserException("no icon at " + parser.getPositionDescription());
		}
		return icon;
	}


	private static CharSequence text(Context context, XmlResourceParser parser, String attribute)
	{
		int id = parser.getAttributeResourceValue(ANDROID, attribute, 0);
		return id != 0 ? context.getText(id) : parser.getAttributeValue(ANDROID, attribute);
	}


	/**
	 * Returns the id of the channel that the label names, creating the channel where the platform has channels.
	 */
	private static String channel(Context context, XmlResourceParser parser) throws ParserException
	{
		int label = parser.getAttributeResourceValue(ANDROID, "label", 0);
		if (label == 0)
		{
			throw new ParserException("no channel label at " + parser.getPositionDescription());
		}
		String id = context.getResources().getResourceEntryName(label);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(id, context.getText(label), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return id;
	}
}
