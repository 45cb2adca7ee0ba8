/*
 * Constants bound to the library's R string ids, so callers reach these strings without importing
 * R; each value is an id to pass to Context.getString, not the text itself.
 */
package org.dmfs.caldav.lib;

import org.dmfs.carddav.lib.R;

/**
 * String ids of the calendar sync.
 */
public final class StringResources
{
	public final static int app_name = R.string.app_name;
	public final static int user_agent = R.string.user_agent;
	public final static int enable_push_default = R.string.enable_push_default;
	public final static int sync_range_past_default = R.string.sync_range_past_default;
	public final static int sync_range_future_default = R.string.sync_range_future_default;
	public final static int task_app_missing_title = R.string.task_app_missing_title;
	public final static int task_app_missing_text = R.string.task_app_missing_text;
	public final static int task_app_missing_action = R.string.task_app_missing_action;
	public final static int task_app_missing_message = R.string.task_app_missing_message;
}
