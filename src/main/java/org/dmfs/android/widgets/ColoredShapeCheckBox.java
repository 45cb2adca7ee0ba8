/*
 * Replaces the check box's button image with a square drawn in code. The square is rebuilt
 * whenever the colour or the checked state changes.
 */
package org.dmfs.android.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box drawn as a square in a colour: filled when checked, an outline when not.
 */
public final class ColoredShapeCheckBox extends CheckBox
{
	private int mColor = 0xff808080;


	public ColoredShapeCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		updateShape();
	}


	public void setColor(int color)
	{
		// Forces full opacity, so a colour given without alpha still shows: 0x3366cc becomes
		// 0xff3366cc.
		mColor = color | 0xff000000;
		updateShape();
	}


	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		updateShape();
	}


	private void updateShape()
	{
		// 24 density-independent pixels, with a stroke one eighth of that.
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		GradientDrawable shape = new GradientDrawable();
		shape.setSize(size, size);
		shape.setStroke(size / 8, mColor);
		shape.setColor(isChecked() ? mColor : 0x00000000);
		setButtonDrawable(shape);
	}
}
