package org.dmfs.android.authorityservices;

import android.database.DataSetObserver;

/**
 * Rebuilds the item Ids when the data of the underlying adapters is changed. It also forwards rebuilds to the observers that are observing the
 * {@link CompositeListAdapter}.
 *
 */
final class ParentDataSetObserver extends DataSetObserver
{
    final CompositeListAdapter parent;


    ParentDataSetObserver(CompositeListAdapter parent)
    {
        this.parent = parent;
    }


    /**
     * Ids are rebuilt before forwarding, so observers that query the parent see rows matching the
     * changed data.
     */
    @Override
    public final void onChanged()
    {
        // rebuild item ids
        parent.rebuildItemIds();
        // and forward to observers
        for (DataSetObserver observer : parent.observers)
        {
            observer.onChanged();
        }
    }


    @Override
    public final void onInvalidated()
    {
        // rebuild item ids
        parent.rebuildItemIds();
        // and forward to the observers
        for (DataSetObserver observer : parent.observers)
        {
            // Invalidation is forwarded as invalidation, not as a change.
            observer.onInvalidated();
        }
    }
}
