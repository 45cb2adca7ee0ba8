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
     * Returns whether the item at the given position, counted as in ListAdapter, can be selected.
     */
    boolean isSelectable(int position);

}
