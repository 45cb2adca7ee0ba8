/*
 * Shows a list of names with optional summaries and colour swatches, lets the user check one or
 * several of them, and on long click edit a name and a colour; the choice goes back to the caller
 * as the activity result. onCreate reads the lists from the saved state when there is one, else
 * from the intent extras, and onSaveInstanceState writes the same keys so a restart keeps edits
 * and checks. The ListView's checked state is the only record of the selection: getSelected reads
 * it, the adapter draws checkboxes from it, and updateNext enables Next once minsel entries are
 * checked.
 */
package org.dmfs.dialogtoolbox.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import com.dorrinia.connect.sync.R;

/**
 * Lets the user pick entries of a list, rename them and change their colours.
 * <p>
 * In: title, back, next (labels), multiselect, allowmodify, editcolor, showsummary, showcolors, select_all, minsel, names, keys (selected indexes),
 * colors, summaries. Out: names, keys, colors, changed_color_or_name.
 * </p>
 */
public class MultiselectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Row labels; the long-click dialog edits them in place and they are returned under "names".
	 */
	private ArrayList<String> names;
	/**
	 * Row colours by index, or null when the caller sent none, in which case colours are neither
	 * shown nor editable.
	 */
	private ArrayList<Integer> colors;
	/**
	 * Optional row subtitles; when shorter than names, the later rows show no summary.
	 */
	private ArrayList<String> summaries;
	/**
	 * Set whenever an edit dialog is confirmed, even if nothing differs, and returned as
	 * "changed_color_or_name".
	 */
	private boolean changed;
	/**
	 * Minimum checked count for Next, always taken from the intent, 0 when absent.
	 */
	private int minSelected;
	private ListView list;
	private Button next;
	private final BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			return names.size();
		}


		@Override
		public Object getItem(int position)
		{
			return names.get(position);
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Rows are recycled; checkbox, name and summary are set on every call so a reused row
			// doesn't keep another position's values.
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.multiselect_row, parent, false);
			}
			((CheckBox) view.findViewById(R.id.multiselect_check)).setChecked(list.isItemChecked(position));
			((TextView) view.findViewById(R.id.multiselect_name)).setText(names.get(position));
			TextView summary = (TextView) view.findViewById(R.id.multiselect_summary);
			summary.setVisibility(summaries != null && getIntent().getBooleanExtra("showsummary", false) ? View.VISIBLE : View.GONE);
			summary.setText(summaries != null && position < summaries.size() ? summaries.get(position) : null);
			View color = view.findViewById(R.id.multiselect_color);
			color.setVisibility(colors != null && getIntent().getBooleanExtra("showcolors", false) ? View.VISIBLE : View.GONE);
			// The index check keeps a colour list shorter than names from throwing.
			if (colors != null && position < colors.size())
			{
				color.setBackgroundColor(colors.get(position));
			}
			return view;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect);
		Intent intent = getIntent();
		// On restore the saved bundle replaces the extras for the lists and the change flag;
		// labels, modes and minsel still come from the intent.
		Bundle state = savedInstanceState != null ? savedInstanceState : intent.getExtras();
		names = state.getStringArrayList("names");
		colors = state.getIntegerArrayList("colors");
		summaries = state.getStringArrayList("summaries");
		changed = state.getBoolean("changed_color_or_name");
		minSelected = intent.getIntExtra("minsel", 0);
		setTitle(intent.getStringExtra("title"));

		list = (ListView) findViewById(R.id.multiselect_list);
		// Without the multiselect extra, single choice mode keeps at most one row checked.
		list.setChoiceMode(intent.getBooleanExtra("multiselect", false) ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		if (intent.getBooleanExtra("allowmodify", false))
		{
			list.setOnItemLongClickListener(this);
		}
		ArrayList<Integer> keys = state.getIntegerArrayList("keys");
		for (int i = 0; i < names.size(); ++i)
		{
			// select_all checks every row regardless of keys; otherwise keys holds the indexes
			// into names of the rows to check.
			list.setItemChecked(i, intent.getBooleanExtra("select_all", false) || keys != null && keys.contains(i));
		}

		Button back = (Button) findViewById(R.id.multiselect_back);
		back.setText(intent.getStringExtra("back"));
		back.setOnClickListener(this);
		next = (Button) findViewById(R.id.multiselect_next);
		next.setText(intent.getStringExtra("next"));
		next.setOnClickListener(this);
		// Sets the Next button's state for the initial selection.
		updateNext();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("names", names);
		outState.putIntegerArrayList("colors", colors);
		outState.putStringArrayList("summaries", summaries);
		outState.putIntegerArrayList("keys", getSelected());
		outState.putBoolean("changed_color_or_name", changed);
	}


	private ArrayList<Integer> getSelected()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < names.size(); ++i)
		{
			if (list.isItemChecked(i))
			{
				result.add(i);
			}
		}
		return result;
	}


	private void updateNext()
	{
		// Example: minsel 2 with one row checked disables Next; minsel 0 keeps it enabled even
		// with no row checked.
		next.setEnabled(getSelected().size() >= minSelected);
		// Redraws the rows so their checkboxes follow the list's checked state.
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The ListView has already toggled the row in its choice mode, so only the button and rows
		// need refreshing.
		updateNext();
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setText(names.get(position));
		form.addView(name);
		final EditText color = new EditText(this);
		// The colour field joins the form only when colours exist and editcolor is set; its parent
		// tells the OK handler whether it was shown.
		if (colors != null && getIntent().getBooleanExtra("editcolor", false))
		{
			// Alpha is dropped: 0xFF3366CC shows as "#3366CC", which Color.parseColor reads back
			// as opaque.
			color.setText(String.format("#%06X", colors.get(position) & 0xffffff));
			form.addView(color);
		}
		new AlertDialog.Builder(this).setTitle(R.string.setup_edit).setView(form).setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					names.set(position, name.getText().toString());
					if (color.getParent() != null)
					{
						try
						{
							// Text that Color.parseColor rejects leaves the old colour; the name
							// is saved either way.
							colors.set(position, Color.parseColor(color.getText().toString().trim()));
						}
						catch (IllegalArgumentException e)
						{
							// not a colour, keep the old one
						}
					}
					changed = true;
					adapter.notifyDataSetChanged();
				}
			}).show();
		// Returning true consumes the long click, so it doesn't also count as an item click.
		return true;
	}


	@Override
	public void onClick(View v)
	{
		// Only Next returns data; Back or any other view cancels. Both end the activity.
		if (v.getId() == R.id.multiselect_next)
		{
			Intent result = new Intent();
			result.putStringArrayListExtra("names", names);
			result.putIntegerArrayListExtra("keys", getSelected());
			result.putIntegerArrayListExtra("colors", colors);
			result.putExtra("changed_color_or_name", changed);
			setResult(RESULT_OK, result);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
