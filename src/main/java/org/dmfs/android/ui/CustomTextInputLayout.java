package org.dmfs.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

/**
 * A {@link TextInputLayout} that lays itself out again whenever the view tree of its {@link EditText} has been laid out.
 * 
 */
public class CustomTextInputLayout extends TextInputLayout
{
	private LayoutListener layoutListener;


	public CustomTextInputLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public CustomTextInputLayout(Context context)
	{
		super(context);
	}


	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		// Only EditText children get a listener. It is in the window's view tree while this layout is attached.
		if (child instanceof EditText)
		{
			layoutListener = new LayoutListener(this);
		}
		super.addView(child, index, params);
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (layoutListener != null)
		{
			// add global view layout listener
			getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}


	@Override
	protected void onDetachedFromWindow()
	{
		if (layoutListener != null)
		{
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		super.onDetachedFromWindow();
	}


	/**
	 * A listener that triggers a relayout of the given {@link CustomTextInputLayout} on every global layout pass.
	 * 
	 */
	static final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private final CustomTextInputLayout layout;


		LayoutListener(CustomTextInputLayout layout)
		{
			this.layout = layout;
		}


		@SuppressLint("WrongCall")
		@Override
		public final void onGlobalLayout()
		{
			// Calling onLayout directly positions the children within the current bounds without a
			// new measure pass. The WrongCall lint warning is suppressed for this reason.
			layout.onLayout(false, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
		}
	}
}
