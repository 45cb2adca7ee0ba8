package org.dmfs.android.authorityservices;

import android.widget.ListAdapter;

/**
 * <p>
 * An interface to manage some additional operations for {@link ListAdapter} like refresh content or check for selectable elements.
 * </p>
 * 
 */
public interface ListDataAdapter extends ListAdapter
{

    /**
     * <p>
     * Inform the adapter that the list should be refreshed.
     * </p>
     */
    void refresh();

    /**
     * Toggles the checked state of the item at the given position, counted as in ListAdapter, and returns whether it is checked now.
     */
    boolean toggle(int position);

}
