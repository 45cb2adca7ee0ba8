/*
 * Shows the options Bundle from the start intent as check boxes, a proxy radio group and a host
 * field. On OK it returns a copy of that Bundle with the shown values written over it. FLAGS pairs
 * with FLAG_VIEWS and PROXY_TYPES with PROXY_VIEWS by index, so each pair must keep the same order
 * and length.
 */
package org.dmfs.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dorrinia.connect.sync.R;

/**
 * Edits the server options of the account setup (extra {@link #VALUES}, a Bundle of Strings, in and out): fake_ios_user_agent, preemptive_auth,
 * convergence_workaround ("true"/"false"), proxy_type (no_proxy, system_http_proxy, custom_http_proxy) and http_proxy_host (host:port).
 */
public class SetupOptionsActivity extends Activity implements View.OnClickListener
{
	public final static String VALUES = "org.dmfs.authenticator.SetupOptionsActivity.VALUES";

	private final static String[] FLAGS = { "fake_ios_user_agent", "preemptive_auth", "convergence_workaround" };
	private final static int[] FLAG_VIEWS = { R.id.option_fake_ios_user_agent, R.id.option_preemptive_auth, R.id.option_convergence_workaround };
	private final static String[] PROXY_TYPES = { "no_proxy", "system_http_proxy", "custom_http_proxy" };
	private final static int[] PROXY_VIEWS = { R.id.option_no_proxy, R.id.option_system_proxy, R.id.option_custom_proxy };

	private Bundle values;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_options);
		values = getIntent().getBundleExtra(VALUES);
		// Without the extra, every option shows its default: flags unchecked, no proxy and an
		// empty host.
		if (values == null)
		{
			values = new Bundle();
		}
		for (int i = 0; i < FLAGS.length; ++i)
		{
			((CheckBox) findViewById(FLAG_VIEWS[i])).setChecked(Boolean.parseBoolean(values.getString(FLAGS[i])));
		}
		int proxy = 0;
		for (int i = 0; i < PROXY_TYPES.length; ++i)
		{
			// An unknown or missing proxy_type keeps index 0, which is no_proxy.
			if (PROXY_TYPES[i].equals(values.getString("proxy_type")))
			{
				proxy = i;
			}
		}
		((RadioGroup) findViewById(R.id.option_proxy_type)).check(PROXY_VIEWS[proxy]);
		((EditText) findViewById(R.id.option_proxy_host)).setText(values.getString("http_proxy_host"));
		findViewById(R.id.option_ok).setOnClickListener(this);
	}


	@Override
	public void onClick(View v)
	{
		// Copying the input keeps any keys this screen doesn't edit.
		Bundle result = new Bundle(values);
		for (int i = 0; i < FLAGS.length; ++i)
		{
			// Stored as the strings "true" or "false", the form that onCreate parses.
			result.putString(FLAGS[i], Boolean.toString(((CheckBox) findViewById(FLAG_VIEWS[i])).isChecked()));
		}
		int checked = ((RadioGroup) findViewById(R.id.option_proxy_type)).getCheckedRadioButtonId();
		// If no button is checked, the id matches none here and proxy_type keeps its input value.
		for (int i = 0; i < PROXY_VIEWS.length; ++i)
		{
			if (PROXY_VIEWS[i] == checked)
			{
				result.putString("proxy_type", PROXY_TYPES[i]);
			}
		}
		// Trimmed, so " host:8080 " is returned as "host:8080".
		result.putString("http_proxy_host", ((EditText) findViewById(R.id.option_proxy_host)).getText().toString().trim());
		setResult(RESULT_OK, new Intent().putExtra(VALUES, result));
		finish();
	}
}
