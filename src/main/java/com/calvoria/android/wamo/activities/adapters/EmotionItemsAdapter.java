/*
 * Shows the injected item source as list rows, one adapter per context through @ContextSingleton.
 * The base adapter gets the view helper and the item source; this class only keeps the list it
 * hands back from getList() and tells the base how to build and fill a row. Loading starts in the
 * constructor through refresh().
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

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class EmotionItemsAdapter extends BaseListAdapter<Item> implements IItemsAdapter {

    protected Callable<Item[]> itemSource;
    private final ItemList list;

    @Inject
    public EmotionItemsAdapter(PagedModelSource<Item> itemSource, IViewHelper viewHelper, ItemList list) {
        super(viewHelper, itemSource);
        this.list = list;
        // refresh() runs last, after the list field is assigned, so any getList() call it leads to
        // returns the injected list rather than null.
        refresh();
    }

    @Override
    public ItemList getList() {
        return list;
    }

    @Override
    protected View generateNewView(Item item) {
        // Called only when a row needs a brand-new view; populateView below fills both new and
        // reused views.
        return viewHelper.createItemView(item);
    }

    @Override
    protected View populateView(Item item, View view, ViewGroup parent) {

        return viewHelper.populateItemView(item, view);
    }

}
