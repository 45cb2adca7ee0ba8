/*
 * Reads the whole setup log into memory and posts it as the message of a non-anonymous bug report
 * with logs attached. The same listener serves the manual and the OAuth2 setup, since it only
 * needs a Context. If reading fails, the error is only logged and no report is sent.
 */
package org.dmfs.android.anydav;

import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.BugReport;
import org.dmfs.logging.Logger;

/**
 * Sends the setup log as a bug report (from the manual and the OAuth2 setup).
 */
final class SendLogClickListener implements DialogInterface.OnClickListener
{
	final Context activity;


	SendLogClickListener(Context activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		try
		{
			InputStream in = Logger.openLogStream(activity, "1-setup.log");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop stops on a count of zero or less. read returns -1 at the end of the stream.
			for (int count = in.read(buffer); count > 0; count = in.read(buffer))
			{
				bytes.write(buffer, 0, count);
			}
			in.close();
			BugReport bugReport = new BugReport(activity);
			bugReport.setTitle("Log 1-setup.log");
			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			bugReport.setMessage(bytes.toString());
			bugReport.setAttachLogs(true);
			bugReport.setAnonymous(false);
			bugReport.post();
		}
		catch (IOException e)
		{
			Logger.warn("org.dmfs.caldav.autheticator.AuthenticatorActivity", "can't read the setup log", e);
		}
	}
}
