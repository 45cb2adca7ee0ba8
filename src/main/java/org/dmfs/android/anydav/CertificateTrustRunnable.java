/*
 * Posted when the server's certificate chain can't be validated; shows the activity's certificate
 * error.
 */
package org.dmfs.android.anydav;

final class CertificateTrustRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	CertificateTrustRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showCertificateError(discoveryThread.activity);
	}
}
