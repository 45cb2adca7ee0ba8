/*
 * Holds an account name whose credentials are supplied later, possibly by another thread.
 * setCredentials builds the DiscoveryResult and releases a one-shot latch. getResult,
 * getCredentials and waitForResult block on that latch, without limit or with a timeout, while
 * isDone checks it without blocking.
 */
package org.dmfs.android.autodiscovery;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * An account name whose credentials may arrive later. The getters block until setCredentials has
 * been called.
 */
public final class PendingAccount
{
	private final String accountName;
	/**
	 * A count of one, so the first setCredentials call releases every waiter.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Volatile, and written before the latch is counted down, so a thread leaving await sees the
	 * new result.
	 */
	private volatile DiscoveryResult result;


	public PendingAccount(String accountName)
	{
		this.accountName = accountName;
	}


	/**
	 * Completes the account with its credentials.
	 */
	public PendingAccount setCredentials(String authScheme, StoredSecret secret, AuthToken authToken)
	{
		result = new DiscoveryResult(accountName, authScheme, secret, authToken);
		// A second call replaces result but leaves the latch at zero; callers that have already
		// returned keep the earlier result.
		done.countDown();
		return this;
	}


	public boolean isDone()
	{
		return done.getCount() == 0;
	}


	public DiscoveryResult getResult() throws InterruptedException, ExecutionException
	{
		done.await();
		return result;
	}


	public DiscoveryResult getCredentials() throws InterruptedException, ExecutionException
	{
		return getResult();
	}


	public DiscoveryResult waitForResult(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		// await returns false when the time runs out, which becomes a TimeoutException that names
		// the account.
		if (!done.await(timeout, unit))
		{
			throw new TimeoutException("no credentials for " + accountName);
		}
		return result;
	}
}
