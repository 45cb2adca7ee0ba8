/*
 * A password field made of an EditText and a CheckBox inflated from a layout. Clicking the
 * CheckBox flips the EditText between hidden and visible password input and keeps the selection.
 * The view watches its own text to pick a typeface: a hidden password being typed is drawn
 * monospace, and an empty field falls back to the default typeface.
 */
package org.dmfs.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

public class PasswordEdit extends FrameLayout implements View.OnClickListener, TextWatcher
{
	private EditText editText;
	private CheckBox visibilityCheckBox;


	public PasswordEdit(Context context)
	{
		super(context);
		init(context, null);
	}


	public PasswordEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}


	public PasswordEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}


	@TargetApi(11)
	private void init(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.password_edit, this, true);

		setFocusable(false);
		setFocusableInTouchMode(false);

		// Reads the hint and the optional toggle drawable from the PasswordEdit attributes; the
		// array is recycled at the end of init.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PasswordEdit, 0, 0);
		editText = (EditText) findViewById(R.id.password_edit_text);
		editText.addTextChangedListener(this);
		editText.setHint(a.getString(R.styleable.PasswordEdit_hint));

		visibilityCheckBox = (CheckBox) findViewById(R.id.password_visibility_toggle);
		visibilityCheckBox.setClickable(true);
		visibilityCheckBox.setOnClickListener(this);
		final int button = a.getResourceId(R.styleable.PasswordEdit_buttonDrawable, 0);
		// A resource id of 0 means no buttonDrawable attribute was given.
		if (button == 0)
		{
			// pick the toggle drawable that matches the brightness of the text color
			final int defaultBackgroundColor = editText.getTextColors().getDefaultColor();
			float[] hsv = new float[3];
			Color.colorToHSV(defaultBackgroundColor, hsv);

			// hsv[2] is the brightness from 0 to 1. White text at 1.0 counts as light and gets the
			// light-text drawable; black text at 0 gets the dark-text one.
			if (hsv[2] > 0.5)
			{
				visibilityCheckBox.setButtonDrawable(R.drawable.password_toggle_light_text);
			}
			else
			{
				visibilityCheckBox.setButtonDrawable(R.drawable.password_toggle_dark_text);
			}
		}
		else
		{
			visibilityCheckBox.setButtonDrawable(button);
		}

		a.recycle();
		resetTypefaceIfEmpty();
	}


	private void resetTypefaceIfEmpty()
	{
		// Requires both the password variation bit in the input type and an empty text.
		if (((editText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) && (editText.getText().length() == 0))
		{
			setDefaultTypeface();
		}
	}


	private void setDefaultTypeface()
	{
		editText.setTypeface(Typeface.DEFAULT);
	}


	public final String getText()
	{
		return editText.getText().toString();
	}


	public final void addTextWatcher(TextWatcher textWatcher)
	{
		editText.addTextChangedListener(textWatcher);
	}


	public final void setText(String text)
	{
		// setText runs the TextWatcher callbacks, so the typeface follows the new content.
		editText.setText(text);
	}


	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.password_visibility_toggle)
		{
			int inputType = editText.getInputType();
			int start = editText.getSelectionStart();
			int end = editText.getSelectionEnd();
			// XOR with the XOR of both variations swaps one for the other: PASSWORD becomes
			// VISIBLE_PASSWORD and back, while the class and flag bits stay unchanged.
			editText.setInputType(inputType ^ (InputType.TYPE_TEXT_VARIATION_PASSWORD ^ InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
			// Restores the selection saved before the input type changed.
			editText.setSelection(start, end);

			resetTypefaceIfEmpty();
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// switch to monospace as soon as the first character is entered into an empty, hidden password field
		if (s.length() == 0 && after > 0 && !visibilityCheckBox.isChecked())
		{
			editText.setTypeface(Typeface.MONOSPACE);
		}
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// restore the default typeface once the hidden password field is empty again
		if (s.length() == 0 && !visibilityCheckBox.isChecked())
		{
			setDefaultTypeface();
		}
	}


	@Override
	public void afterTextChanged(Editable s)
	{
		// nothing to do here
	}
}
