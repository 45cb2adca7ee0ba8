package external.android.provider;

/**
 * Columns and values of the tasks table of the tasks provider.
 */
public interface TaskColumns
{
	/**
	 * The classification of a task without CLASS: none.
	 */
	Integer CLASSIFICATION_DEFAULT = null;
}
