package org.dmfs.android.anydav;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.dmfs.dav.SslSocketFactory;
import org.dmfs.dav.TrustStore;

/**
 * A listener that adds the offered certificate to the trust store and retries the setup.
 *
 */
final class RetryCertDialogListener implements DialogInterface.OnClickListener
{

	final AuthenticatorActivity activity;


	RetryCertDialogListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// retry setup with certificate
		activity.removeDialog(5);
		activity.showDialog(1);
		// store certificate for verification
		activity.pinnedCertificate = activity.serverCertificate;

		try
		{
			// add certificate to trust-store
			new TrustStore(activity).addCertificate(activity.serverCertificate).save();

			// verify that the hostname is contained in the certificate
			try
			{
				SslSocketFactory.defaultVerifier.verify(Uri.parse(activity.getNormalizedUrl()).getHost(),
					activity.serverCertificate);
			}
			catch (SSLException e)
			{
				AuthenticatorActivity.disableHostVerification(activity);
			}
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// verify credentials
		activity.verifyCredentials(activity.serverUrl, activity.username, activity.password);

	}

}
