/*
 * Holds the launch helper that the wizard tests share, plus a test that starts the app and saves
 * its first screen as a PNG. launch must run before any activity is built. It registers the
 * calendar and tasks providers under their authorities and connects binds for DiscoveryService to
 * a created instance. It then builds the activity from the package's launcher intent, as the
 * system would.
 */
package org.dmfs.android.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.android.providers.calendar.CalendarProviderStandIn;

import standin.tasks.TasksProvider;


/**
 * The app's start: registers the stand-ins, launches the launcher activity as Android would and writes its screen to target/start.png
 * (README "Start": mvn -B test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	/**
	 * Registers the provider stand-ins and the discovery service for binding, then creates, starts and resumes the launcher activity.
	 */
	static ActivityController<SetupActivity> launch()
	{
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, DiscoveryService.class);
		DiscoveryService service = Robolectric.setupService(DiscoveryService.class);
		// Binds to this component receive the binder from that created instance's onBind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiscoveryService.class), service.onBind(bind));

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the activity through create, start, resume and visible, and the looper idle
		// lets work posted meanwhile run before the caller inspects the screen.
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, launcher).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}


	@Test
	public void start() throws Exception
	{
		SetupActivity activity = launch().get();

		// the launcher screen is the account name step
		assertEquals(SetupActivity.class.getName(),
			RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
		assertNotNull(activity.findViewById(ViewIds.input));
		assertEquals(View.VISIBLE, activity.findViewById(ViewIds.manualSetup).getVisibility());

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size; in NATIVE graphics mode the draw renders real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the printed absolute path
		// shows where the file went.
		File png = new File("target/start.png");
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
