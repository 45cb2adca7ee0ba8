/*
 * Shared adapter instances for the task fields, each bound to a provider column key and a label
 * string id; TITLE has label 0, so it is shown without one. IS_CLOSED has no column of its own and
 * derives its value from STATUS.
 */
package org.dmfs.tasks.model;

import org.dmfs.tasks.R;

/**
 * The adapters of the task fields.
 */
public final class TaskFieldAdapters
{
	public final static StringFieldAdapter TITLE = new StringFieldAdapter("title", 0);

	public final static StringFieldAdapter DESCRIPTION = new StringFieldAdapter("description", R.string.task_description);

	public final static TimeFieldAdapter DTSTART = new TimeFieldAdapter("dtstart", R.string.task_start);

	public final static TimeFieldAdapter DUE = new TimeFieldAdapter("due", R.string.task_due);

	/**
	 * 0 needs action, 1 in process, 2 completed, 3 cancelled.
	 */
	public final static IntegerFieldAdapter STATUS = new IntegerFieldAdapter("status", R.string.task_status, R.array.task_status_choices);

	public final static IntegerFieldAdapter PRIORITY = new IntegerFieldAdapter("priority", R.string.task_priority, 0);

	/**
	 * Whether the task is completed or cancelled.
	 */
	public final static FieldAdapter<Boolean> IS_CLOSED = new FieldAdapter<Boolean>(0)
	{
		@Override
		public Boolean get(ContentSet values)
		{
			Integer status = STATUS.get(values);
			// A missing status counts as open; only 2 and 3 count as closed.
			return status != null && (status == 2 || status == 3);
		}
	};


	private TaskFieldAdapters()
	{
	}
}
