package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;


/**
 * Runs a sync through the binder of a sync service, as the sync manager does; the main thread runs meanwhile (it delivers service connections).
 */
public final class SyncRunner
{
	private SyncRunner()
	{
	}


	/**
	 * Drops the adapter that a sync service keeps in a static field, made with the application of the test that ran a sync first, so that the next
	 * sync gets one of this test's application.
	 */
	public static void dropAdapter(Class<? extends Service> service) throws Exception
	{
		Field adapter = service.getDeclaredField("syncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
	}


	/**
	 * Runs a sync and returns its result; again while the last sync's thread is still ending (the adapter answers "already in progress" until then).
	 */
	public static SyncResult sync(Class<? extends Service> service, String authority, Account account, Bundle extras) throws Exception
	{
		SyncResult result;
		while ((result = start(service, authority, account, extras)).syncAlreadyInProgress)
		{
			Thread.sleep(50);
		}
		return result;
	}


	private static SyncResult start(Class<? extends Service> service, String authority, Account account, Bundle extras) throws Exception
	{
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(service).onBind(new Intent("android.content.SyncAdapter")));
		// only the system may start a sync
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		final CountDownLatch done = new CountDownLatch(1);
		final SyncResult[] result = new SyncResult[1];
		adapter.startSync(new ISyncContext.Stub()
		{
			@Override
			public void sendHeartbeat()
			{
			}


			@Override
			public void onFinished(SyncResult syncResult)
			{
				result[0] = syncResult;
				done.countDown();
			}
		}, authority, account, extras);
		for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("sync finished", done.getCount() == 0);
		return result[0];
	}
}
