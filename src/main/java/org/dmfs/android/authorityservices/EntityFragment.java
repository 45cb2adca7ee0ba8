/*
 * Edits one entity's display name, colour, sync and visibility through a DataBinder. onCreateView
 * builds the views and a row of colour swatches, shows the argument hints on a fresh start, then
 * calls bindValues; setBinder calls it again. bindValues sets loaded only when the binder answers
 * without IllegalStateException, and the click, check and pause handlers write to the binder only
 * while loaded. The name is written on pause, the other values as soon as they change.
 */
package org.dmfs.android.authorityservices;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import org.dmfs.android.authorityservices.operations.AuthorityKeys;
import org.dmfs.android.widgets.ColoredShapeCheckBox;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.webdav.WebDavProperties;

import com.dorrinia.connect.sync.R;

/**
 * The editor of one entity: name, colour, sync and visibility. It shows the hints of its arguments until its {@link DataBinder} has loaded, then the
 * binder's values; edits go to the binder, the name when the editor pauses.
 */
public final class EntityFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Argument keys filled by EntityFragments.newInstance; ARG_COLOR is left out when there is no
	 * colour hint.
	 */
	final static String ARG_TITLE = "org.dmfs.TITLE_HINT";
	final static String ARG_COLOR = "org.dmfs.COLOR_HINT";

	private DataBinder binder;
	/**
	 * Guards every write to the binder, since until it is set the views hold only hints.
	 */
	private boolean loaded;
	private EditText name;
	private ColoredShapeCheckBox color;
	private ViewGroup colors;
	private CompoundButton sync;
	private CompoundButton visible;
	private ImageView icon;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.entityLayout, container, false);
		name = (EditText) view.findViewById(R.id.authority_name);
		color = (ColoredShapeCheckBox) view.findViewById(R.id.authority_color);
		colors = (ViewGroup) view.findViewById(R.id.authority_colors);
		sync = (CompoundButton) view.findViewById(R.id.authority_sync);
		visible = (CompoundButton) view.findViewById(R.id.authority_visible);
		icon = (ImageView) view.findViewById(R.id.authority_icon);
		// Each swatch carries its colour, boxed as an Integer, in its tag, so onClick and
		// showColor can read and compare it.
		for (int c : AuthenticatorActivity.COLORS)
		{
			ColoredShapeCheckBox swatch = new ColoredShapeCheckBox(inflater.getContext(), null);
			swatch.setColor(c);
			swatch.setTag(c);
			swatch.setOnClickListener(this);
			colors.addView(swatch);
		}
		sync.setOnCheckedChangeListener(this);
		visible.setOnCheckedChangeListener(this);

		// With saved state the hints are not applied again.
		if (savedInstanceState == null)
		{
			name.setText(getArguments().getString(ARG_TITLE));
			showColor(getArguments().containsKey(ARG_COLOR) ? getArguments().getInt(ARG_COLOR) : null);
		}
		bindValues();
		return view;
	}


	/**
	 * Sets the binder of the entity; its values show as soon as it has loaded.
	 */
	public void setBinder(DataBinder binder)
	{
		this.binder = binder;
		bindValues();
	}


	private void bindValues()
	{
		// Cleared first so that the setChecked calls below, which fire onCheckedChanged, don't
		// write the values back to the binder.
		loaded = false;
		// Whichever of onCreateView and setBinder runs second does the binding.
		if (binder == null || name == null)
		{
			return;
		}
		try
		{
			name.setText((String) binder.getValue(WebDavProperties.DISPLAYNAME));
			showColor((Integer) binder.getValue(ColorProperties.COLOR));
			sync.setChecked(Boolean.TRUE.equals(binder.getValue(AuthorityKeys.synchronization)));
			visible.setChecked(Boolean.TRUE.equals(binder.getValue(AuthorityKeys.visibility)));
		}
		catch (IllegalStateException e)
		{
			// not loaded yet, the activity hands the binder over again when it has loaded
			return;
		}
		// Editability is applied only after all four values have loaded.
		name.setEnabled(binder.isEditable(WebDavProperties.DISPLAYNAME));
		colors.setEnabled(binder.isEditable(ColorProperties.COLOR));
		sync.setEnabled(binder.isEditable(AuthorityKeys.synchronization));
		visible.setEnabled(binder.isEditable(AuthorityKeys.visibility));
		icon.setImageDrawable(binder.getIcon(getActivity()));
		loaded = true;
	}


	private void showColor(Integer value)
	{
		// INVISIBLE keeps the layout space; with a null value no swatch is checked either, since
		// no tag equals null.
		color.setVisibility(value == null ? View.INVISIBLE : View.VISIBLE);
		if (value != null)
		{
			color.setColor(value);
			color.setChecked(true);
		}
		// Checks just the swatch whose tag equals value, for example only the third one when value
		// equals its tag, and unchecks the rest.
		for (int i = 0, count = colors.getChildCount(); i < count; ++i)
		{
			((CompoundButton) colors.getChildAt(i)).setChecked(colors.getChildAt(i).getTag().equals(value));
		}
	}


	@Override
	public void onClick(View swatch)
	{
		if (!loaded)
		{
			// nothing to edit before the entity has loaded: undo the click's toggle
			((CompoundButton) swatch).toggle();
			return;
		}
		binder.setValue(ColorProperties.COLOR, swatch.getTag());
		// Shows the colour the binder kept rather than the clicked tag.
		showColor((Integer) binder.getValue(ColorProperties.COLOR));
	}


	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		if (loaded)
		{
			// Only sync and visible have this listener, so any button that isn't sync is visible.
			binder.setValue(button == sync ? AuthorityKeys.synchronization : AuthorityKeys.visibility, isChecked);
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();
		if (loaded)
		{
			// The name is written only here, not on each keystroke.
			binder.setValue(WebDavProperties.DISPLAYNAME, name.getText().toString());
		}
	}
}
