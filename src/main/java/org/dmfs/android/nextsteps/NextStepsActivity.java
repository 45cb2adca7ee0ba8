/*
 * Shows a title and an HTML message with tappable links until the user presses OK, which closes
 * the screen. The static start method packs the values into intent extras, and onCreate reads the
 * title and message back from them.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dorrinia.connect.sync.R;

/**
 * Tells the user what to do after the account has been set up.
 */
public class NextStepsActivity extends Activity implements View.OnClickListener
{
	/**
	 * Shows the given title and HTML message for the given account.
	 */
	public static void start(Context context, String title, String message, Account account)
	{
		Intent intent = new Intent(context, NextStepsActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("account", account);
		// Starting an activity from a context that isn't an activity, such as a service or the
		// application, needs a new task.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.next_steps);
		setTitle(getIntent().getStringExtra("title"));
		TextView message = (TextView) findViewById(R.id.next_steps_message);
		// Html.fromHtml turns the message into styled text, and the LinkMovementMethod set below
		// makes its links react to taps.
		message.setText(Html.fromHtml(getIntent().getStringExtra("message")));
		message.setMovementMethod(LinkMovementMethod.getInstance());
		findViewById(R.id.next_steps_ok).setOnClickListener(this);
	}


	@Override
	public void onClick(View v)
	{
		finish();
	}
}
