package org.dmfs.android.authorityservices;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that wraps multiple list adapters.
 *
 */
public final class CompositeListAdapter implements ListAdapter
{
    private final List<AdapterSection> sections = new ArrayList<AdapterSection>(8);
    /**
     * One packed id per row. The upper 32 bits hold the section index. The lower 32 bits hold the
     * position in the sub adapter, or -1 for the section title.
     */
    private final List<Long> itemIds = new ArrayList<Long>(128);
    private boolean showEmptySections = true;
    private int viewTypeCount = 1;
    final List<DataSetObserver> observers = new ArrayList<DataSetObserver>(8);
    /**
     * One observer is shared by all sub adapters, so a change in any of them rebuilds the whole id
     * cache.
     */
    private DataSetObserver sectionObserver = new ParentDataSetObserver(this);
    private LayoutInflater inflater;
    private final int layoutResId;


    public CompositeListAdapter(Context context, int layoutResId)
    {
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rebuildItemIds();
    }


    /**
     * Unpacks the section index from a packed id.
     *
     * @param id
     *         The packed id.
     * @return The section index.
     */
    private static long getSectionIndex(long id)
    {
        // Takes the upper 32 bits, e.g. 0x0000000200000005 gives section 2.
        return (id >> 32) & 0x00000000ffffffffL;
    }


    /**
     * Packs the the index of a section and a sub id (item id of the sub adapter) into a packed id.
     *
     * @param sectionIndex
     *         The index of the section.
     * @param subId
     *         The sub item id of the sub adapter.
     * @return A packed id.
     */
    private static long packItemId(long sectionIndex, int subId)
    {
        // The mask stops a negative sub id from borrowing into the section bits. Section 1 with
        // sub id -1 packs to 0x00000001FFFFFFFF.
        return (sectionIndex << 32) + (subId & 0x00000000ffffffffL);
    }


    /**
     * Rebuilds the item id cache. This method should be called whenever the underlying data changes, either by changing an existing adapter or by [re-]adding
     * sections.
     */
    final void rebuildItemIds()
    {
        itemIds.clear();
        // View type 0 is reserved for titles, so sub adapter types start at 1.
        viewTypeCount = 1;
        int counter = 0;
        for (int i = 0, count = sections.size(); i < count; ++i)
        {
            AdapterSection section = sections.get(i);
            section.viewTypeOffset = viewTypeCount;
            viewTypeCount += section.adapter.getViewTypeCount();
            int sectionSize = section.adapter.getCount();
            // position is the composite row of the section's first item, after one slot for its
            // title. With sections of 3 and 2 items, titles sit at rows 0 and 4, positions are 1
            // and 5, and getCount() is 7.
            if (showEmptySections || sectionSize > 0)
            {
                section.position = ++counter;
            }
            else
            {
                // An empty, hidden section has no title row and takes no rows, so its position is
                // the next free slot.
                section.position = counter;
            }
            counter += sectionSize;
            section.index = i;
            if (showEmptySections || sectionSize > 0)
            {
                itemIds.add(packItemId(section.index, -1));
            }
            // itemIds must end up exactly getCount() long, because getItemId indexes it directly.
            for (int j = 0, sectionItemCount = section.adapter.getCount(); j < sectionItemCount; ++j)
            {
                itemIds.add(packItemId(section.index, j));
            }
        }
    }


    /**
     * Get the sub adapter for a certain position. This method will return <code>null</code> if the requested position corresponds to a title item (the titles
     * of the sections).
     *
     * @param position
     *         The position for which we want the sub adapter.
     * @return The sub adapter for {@code position} or <code>null</code> if {@code position} points to a title item.
     */
    public final ListAdapter getSubAdapter(int position)
    {
        long packedId = getItemId(position);
        long subId = packedId & 0x00000000ffffffffL;
        // After the mask, the title marker -1 reads 0xFFFFFFFF, so it only matches after narrowing
        // back to int.
        if ((int) subId == -1)
        {
            return null;
        }
        long sectionIndex = getSectionIndex(packedId);
        return sections.get((int) sectionIndex).adapter;
    }


    /**
     * Get the position of a certain items in its sub adapter.
     *
     * @param position
     *         The position of the item in the CompositeListAdapter.
     * @return The position in the sub adapter or <code>-1</code> if the item doesn't belong to a sub adapter.
     */
    public final int getSubPosition(int position)
    {
        long packedId = getItemId(position);
        long subId = packedId & 0x00000000ffffffffL;
        if ((int) subId == -1)
        {
            return -1;
        }
        long sectionIndex = getSectionIndex(packedId);
        AdapterSection section = sections.get((int) sectionIndex);
        // Subtracts the section's first item row, e.g. row 6 in a section starting at 5 gives 1.
        return position - section.position;
    }


    /**
     * Update the observers. This should be called whenever new adapters are added or the observed data in any of the sub adapters changes.
     */
    public final void notifyObservers()
    {
        // This does not rebuild the id cache; the cache must already match the current data.
        for (DataSetObserver observer : observers)
        {
            observer.onChanged();
        }
    }


    /**
     * Add a {@link ListAdapter} together with a {@link ViewBinder} and a title.<br> <br> The {@link ViewBinder} is used to bind the title view of the
     * section.
     *
     * @param adapter
     *         The adapter to add.
     * @param binder
     *         The {@link ViewBinder} that binds the title view of the section.
     * @param title
     *         The title of the section.
     */
    public final void addAdapter(ListAdapter adapter, ViewBinder binder, String title)
    {
        int position;
        // rebuildItemIds below recomputes position, index and view type offset for every section.
        if (!showEmptySections && adapter.getCount() <= 0)
        {
            position = getCount();
        }
        else
        {
            position = getCount() + 1;
        }
        sections.add(new AdapterSection(this, adapter, binder, title, position, sections.size(),
                viewTypeCount));
        // Once registered, any later change in this sub adapter rebuilds ids and notifies this
        // adapter's observers.
        adapter.registerDataSetObserver(sectionObserver);
        viewTypeCount += adapter.getViewTypeCount();
        rebuildItemIds();
        // Rebuilds the ids again and notifies observers through the same path a sub adapter change
        // takes.
        sectionObserver.onChanged();
    }


    @Override
    public final boolean areAllItemsEnabled()
    {
        // Title rows are never enabled, so not all items can be enabled.
        return false;
    }


    @Override
    public final int getCount()
    {
        // last section plus its offset
        if (sections.size() == 0)
        {
            return 0;
        }
        AdapterSection lastSection = sections.get(sections.size() - 1);
        // Relies on the positions set by rebuildItemIds. The last section's first row plus its
        // size is the total row count.
        return lastSection.position + lastSection.adapter.getCount();
    }


    @Override
    public final Object getItem(int position)
    {
        long packedId = getItemId(position);
        long subId = packedId & 0x00000000ffffffffL;
        if ((int) subId == -1)
        {
            return null;
        }
        long sectionIndex = getSectionIndex(packedId);
        AdapterSection section = sections.get((int) sectionIndex);
        return section.adapter.getItem(position - section.position);
    }


    @Override
    public final long getItemId(int position)
    {
        // Positions outside the cache throw IndexOutOfBoundsException.
        return itemIds.get(position);
    }


    @Override
    public final int getItemViewType(int position)
    {
        long packedId = getItemId(position);
        long sectionIndex = getSectionIndex(packedId);
        long subId = packedId & 0x00000000ffffffffL;
        if ((int) subId == -1)
        {
            // it's a title
            return 0;
        }
        AdapterSection section = sections.get((int) sectionIndex);
        // The offset keeps types from different sections apart. If the first section has 2 types
        // it uses 1 and 2, and the next section starts at 3.
        return section.viewTypeOffset + section.adapter.getItemViewType(position - section.position);
    }


    @Override
    public final View getView(int position, View reuseView, ViewGroup parent)
    {
        long packedId = getItemId(position);
        long sectionIndex = getSectionIndex(packedId);
        long subId = packedId & 0x00000000ffffffffL;
        AdapterSection section = sections.get((int) sectionIndex);
        if ((int) subId == -1)
        {
            // this is title
            if (reuseView == null)
            {
                // The title layout must contain a TextView with id android.R.id.title.
                reuseView = inflater.inflate(layoutResId, parent, false);
            }
            ((TextView) reuseView.findViewById(android.R.id.title)).setText(section.title);
            // The binder receives the section index, not the list row.
            section.binder.bindView(reuseView, section.index);
            return reuseView;
        }
        return section.adapter.getView(position - section.position, reuseView, parent);
    }


    @Override
    public final int getViewTypeCount()
    {
        return viewTypeCount;
    }


    @Override
    public final boolean hasStableIds()
    {
        // Ids come from section index and row, so they shift whenever rows are added or removed.
        return false;
    }


    @Override
    public final boolean isEmpty()
    {
        // When empty sections are shown, every section contributes a title row, so the adapter is
        // empty only if it has no sections.
        return showEmptySections && sections.size() == 0 || !showEmptySections && getCount() == 0;
    }


    @Override
    public final boolean isEnabled(int position)
    {
        // is enabled only if the sub-section item is enabled and it's not a section title
        long packedId = getItemId(position);
        // The narrowing cast lets the title marker compare equal to -1.
        int subId = (int) (packedId & 0x00000000ffffffffL);
        long sectionIndex = getSectionIndex(packedId);
        AdapterSection section = sections.get((int) sectionIndex);
        return subId != -1 && section.adapter.isEnabled(position - section.position);
    }


    @Override
    public final void registerDataSetObserver(DataSetObserver observer)
    {
        observers.add(observer);
    }


    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

}
