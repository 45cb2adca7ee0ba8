package org.dmfs.android.anydav;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.BugReport;
import org.dmfs.logging.Logger;

/**
 * Sends the setup log of the OAuth2 setup as a bug report.
 */
final class NeutralClickListener implements DialogInterface.OnClickListener
{
	private final OAuthAuthenticatorActivity activity;


	NeutralClickListener(OAuthAuthenticatorActivity activity)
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
			for (int count = in.read(buffer); count > 0; count = in.read(buffer))
			{
				bytes.write(buffer, 0, count);
			}
			in.close();
			new BugReport(activity).setTitle("Log 1-setup.log").setMessage(bytes.toString()).setAttachLogs(true).post();
		}
		catch (IOException e)
		{
			Logger.warn("org.dmfs.caldav.autheticator.AuthenticatorActivity", "can't read the setup log", e);
		}
	}
}
