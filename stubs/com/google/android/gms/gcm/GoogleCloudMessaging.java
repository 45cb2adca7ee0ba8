/*
 * Stand-in for Google Play services' GoogleCloudMessaging client (Google Cloud Messaging, a Google service). Only the members the app calls.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;


/**
 * Registers the app with a set of sender ids and hands out a registration id for that set; tells the message type of a received GCM intent.
 */
public class GoogleCloudMessaging
{
	private final String packageName;


	private GoogleCloudMessaging(Context context)
	{
		packageName = context.getPackageName();
	}


	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}


	/**
	 * Returns the registration id of this app for the given sender ids (each argument may hold several, comma separated); the same set of senders
	 * gives the same id.
	 */
	public String register(String... senderIds) throws IOException
	{
		String[] senders = String.join(",", senderIds).split(",");
		Arrays.sort(senders);
		if (senders.length == 0 || senders[0].trim().isEmpty())
		{
			throw new IOException("INVALID_SENDER");
		}
		return UUID.nameUUIDFromBytes((packageName + "/" + String.join(",", senders)).getBytes("UTF-8")).toString();
	}


	/**
	 * Returns the extra "message_type" of a received message, "gcm" (a data message) if it has none.
	 */
	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
