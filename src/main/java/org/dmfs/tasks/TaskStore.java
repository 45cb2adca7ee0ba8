package org.dmfs.tasks;

/**
 * Interface for the persistent storage of tasks.
 * 
 */
public interface TaskStore
{
	/**
	 * Visits the data of a row corresponding to the given id.
	 * 
	 * @param id
	 *            The id to look for.
	 * @param visitor
	 *            a {@link CursorVisitor} to read the data from the cursor.
	 * @return <code>true</code> if the query returned a result set.
	 */
	public boolean visitTask(long id, CursorVisitor visitor);


	/**
	 * Visits the data of the exceptions corresponding to the given original id.
	 * 
	 * @param id
	 *            The original id.
	 * @param visitor
	 *            a {@link CursorVisitor} to read the data from the cursor.
	 * @return <code>true</code> if the query returned a result set.
	 */
	public boolean visitOriginalInstance(long id, CursorVisitor visitor);


	/**
	 * Gets a task from the store using its row id.
	 * 
	 * @param id
	 *            The row id of the task.
	 * @return A {@link TaskEditor} instance that can be used to write to the store.
	 */
	public TaskEditor getTask(long id);


	/**
	 * Gets a task from the store using its syncId instead of the internal key.
	 * 
	 * @param syncId
	 *            the syncId as String.
	 * @return A {@link TaskEditor} instance that can be used to write to the store.
	 */
	public TaskEditor getTask(String syncId);


	/**
	 * Returns whether the task provider supports the 'pinned' column or not.
	 * 
	 * @return
	 */
    public boolean supportsPinned();


	/**
	 * Checks whether an exception of the given original task in the given list has changes pending (dirty or deleted).
	 * 
	 * @param listId
	 *            The id of the task list.
	 * @param originalId
	 *            The id of the original task.
	 * @return <code>true</code> if there's at least one such entry in the store that has unsaved changes.
	 */
	public boolean hasPendingChanges(long listId, long originalId);
}
