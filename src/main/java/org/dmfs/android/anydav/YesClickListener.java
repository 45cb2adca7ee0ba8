/*
 * Handles a yes answer to a certificate prompt. It swaps dialogs, adopts the retrieved
 * certificate, adds it to the app's trust store and checks it against the server host. It then
 * restarts CalDAV setup at the same URL whatever the outcome.
 */
package org.dmfs.android.anydav;

import android.content.DialogInterface;
import android.net.Uri;

import javax.net.ssl.SSLException;

import org.dmfs.dav.SslSocketFactory;
import org.dmfs.dav.TrustStore;

/**
 * Trusts the offered certificate (trust store, and the account's pinned certificate) and retries the calendar discovery.
 */
final class YesClickListener implements DialogInterface.OnClickListener
{
	private final OAuthAuthenticatorActivity activity;


	YesClickListener(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(5);
		activity.showDialog(1);
		activity.certificate = activity.retrievedCertificate;
		try
		{
			new TrustStore(activity).addCertificate(activity.retrievedCertificate).save();
			try
			{
				SslSocketFactory.defaultVerifier.verify(Uri.parse(activity.serverUrl).getHost(), activity.retrievedCertificate);
			}
			catch (SSLException e)
			{
				// A host name mismatch does not stop setup; it only sets noHostVerification.
				activity.noHostVerification = true;
			}
		}
		catch (Exception e)
		{
			// Failures while storing are only printed, and setup still restarts below.
			e.printStackTrace();
		}
		activity.startCalDavSetup(activity.serverUrl);
	}
}
