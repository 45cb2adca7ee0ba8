/*
 * Carries one lookup outcome from doInBackground to onPostExecute; address is null when the host
 * did not resolve.
 */
package org.dmfs.android.autodiscovery;

import java.net.InetAddress;

final class LookupResult
{
    final HostLookupTask task;
    public final String hostName;
    public final InetAddress address;
    public LookupResult(HostLookupTask hostLookupTask, String host, InetAddress addr)
    {
        task = hostLookupTask;
        hostName = host;
        address = addr;
    }
}
