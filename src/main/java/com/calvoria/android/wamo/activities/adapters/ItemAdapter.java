/*
 * Shows a paged list of Item rows whose views come from IViewHelper: generateNewView builds a row
 * for an item and populateView refills an existing row. The constructor adds the end-of-stream
 * view as a static row and then calls refresh to start loading.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.Item;

import roboguice.inject.ContextSingleton;

@SuppressLint("UseSparseArrays")
@ContextSingleton
public class ItemAdapter extends BaseListAdapter<Item> {

    @Inject
    public ItemAdapter(PagedModelSource<Item> modelSource, IViewHelper viewHelper) {
        super(viewHelper, modelSource);

        // set up static views
        staticListViews.add(endOfStreamView);

        // populate items via loader
        refresh();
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
