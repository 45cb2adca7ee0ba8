package org.dmfs.tasks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dmfs.tasks.model.ContentSet;
import org.dmfs.tasks.model.FieldAdapter;
import org.dmfs.tasks.model.Model;

/**
 * Shows the fields of a {@link Model} for the values of a task, one line each.
 */
public class TaskView extends LinearLayout
{
	private Model mModel;


	public TaskView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public void setModel(Model model)
	{
		mModel = model;
	}


	/**
	 * Shows the given values; <code>null</code> clears the view.
	 */
	public void setValues(ContentSet values)
	{
		removeAllViews();
		if (values == null || mModel == null)
		{
			return;
		}
		Context context = getContext();
		for (FieldAdapter<?> field : mModel.getFields())
		{
			String text = field.format(context, values);
			if (text != null)
			{
				TextView view = new TextView(context);
				if (field.getLabel() == 0)
				{
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					view.setText(text);
				}
				else
				{
					view.setText(context.getString(field.getLabel()) + ": " + text);
				}
				addView(view);
			}
		}
	}
}
