package org.dmfs.android.autodiscovery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Takes the wizard's SETUP_ACCOUNT intent (data caldavs://host[:port]/path or caldav://…) and hands it to the manual setup screen as a password
 * account creation with that server (https or http) and the wizard's credentials. The screen's result goes back to the wizard.
 */
public final class SetupForwarder extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String server = getIntent().getDataString();
		Intent create = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		create.putExtras(getIntent());
		create.putExtra("url", (server.startsWith("caldavs:") ? "https" : "http") + server.substring(server.indexOf(':')));
		create.setPackage(getPackageName());
		create.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(create);
		finish();
	}
}
