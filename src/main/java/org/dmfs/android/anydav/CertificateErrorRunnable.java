/*
 * Posted when the server certificate doesn't match the hostname; shows the activity's certificate
 * error.
 */
package org.dmfs.android.anydav;

final class CertificateErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	CertificateErrorRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showCertificateError(discoveryThread.activity);
	}
}
