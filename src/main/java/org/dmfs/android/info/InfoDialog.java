/*
 * Builds and shows an alert dialog of HTML text. Callers call init, then add contents and
 * optionally a title, then call show. show joins the contents' texts in the order they were added,
 * renders them as HTML in a padded TextView with clickable links, and adds an OK button. Texts are
 * fetched at show time, not when added.
 */
package org.dmfs.android.info;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that shows a title and pieces of HTML text, such as the about box.
 */
public class InfoDialog
{
	private final Context context;
	private final List<InfoContent> contents = new ArrayList<InfoContent>();
	private InfoContent title;


	public InfoDialog(Context context)
	{
		this.context = context;
	}


	/**
	 * Starts a new dialog without title and content.
	 */
	public void init()
	{
		// Clears the contents and the title so one instance can build the next dialog.
		contents.clear();
		title = null;
	}


	public void addContent(InfoContent content)
	{
		contents.add(content);
	}


	public void setTitle(InfoContent title)
	{
		this.title = title;
	}


	public void show()
	{
		StringBuilder html = new StringBuilder();
		for (InfoContent content : contents)
		{
			html.append(content.getText(context));
		}
		TextView text = new TextView(context);
		// 16 dp converted to pixels; at a density of 2.0 the padding is 32 px.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(Html.fromHtml(html.toString()));
		// Without a movement method, links in the HTML are not clickable.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(text).setPositiveButton(android.R.string.ok, null);
		if (title != null)
		{
			// The title's text is used as given; it isn't parsed as HTML.
			builder.setTitle(title.getText(context));
		}
		builder.show();
	}
}
