package org.dmfs.android.authorityservices;

import android.view.View;

/**
 * A view binder binds the title view of a section.
 *
 */
public interface ViewBinder
{
    /**
     * Bind the view to a certain section.
     *
     * @param view
     *         The view.
     * @param index
     *         The index of the section.
     */
    public void bindView(View view, int index);
}
