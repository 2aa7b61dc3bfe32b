/*
 * List adapter contract that exposes the ItemList it shows and a way to reload it.
 */
package com.calvoria.android.wamo.activities.adapters.interfaces;

import android.widget.ListAdapter;

import com.calvoria.android.wamo.entities.ItemList;

public interface IItemsAdapter extends ListAdapter {
    ItemList getList();

    void refresh();
}
