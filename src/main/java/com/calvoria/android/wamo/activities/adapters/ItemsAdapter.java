/*
 * Shows the items of one ItemList, obtained from a Callable, as a list with a single page. The
 * model source given to the base class calls listSource for the first page, records the item count
 * as the total, and returns empty arrays for later pages, so paging stops after one page. getList
 * calls listSource again to hand out the whole list.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.adapters.interfaces.IItemsAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@SuppressLint("UseSparseArrays")
@ContextSingleton
public class ItemsAdapter extends BaseListAdapter<Item> implements IItemsAdapter {

    private Callable<ItemList> listSource;

    @Inject
    public ItemsAdapter(final Callable<ItemList> listSource, IViewHelper viewHelper) {
        super(viewHelper, new PagedModelSource<Item>() {
            @Override
            public Item[] call() throws Exception {
                Item[] items;

                // Always only return the first page
                if (getPage() <= 1) {
                    ItemList list = listSource.call();
                    items = list.getItems();
                    // The total becomes the array length, for example 12 for a list of 12 items,
                    // which matches what page one returned.
                    total.set(items.length);
                }
                else {
                    items = new Item[0];
                }

                return items;
            }
        });

        this.listSource = listSource;

        refresh();
    }

    /**
     * Calls listSource afresh on every call; if it throws, the exception is dropped and null is
     * returned, so callers must handle null.
     */
    @Override
    public ItemList getList() {
        ItemList list = null;

        try {
            list = listSource.call();
        }
        catch (Exception ex) {
        }

        return list;
    }

    @Override
    protected View generateNewView(final Item item) {
        return viewHelper.createItemView(item);
    }

    @Override
    protected View populateView(final Item item, View view, final ViewGroup parent) {
        return viewHelper.populateItemView(item, view);
    }
}
