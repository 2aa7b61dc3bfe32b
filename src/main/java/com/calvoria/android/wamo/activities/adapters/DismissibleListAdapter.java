/*
 * Lists item lists whose rows are built and refilled by the view helper, with the end-of-stream
 * view appended and a first refresh fired from the constructor. It also holds buttonCallback and
 * passes it to both the create and the populate calls, so every dismissable row, new or reused,
 * triggers the same action.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.ItemList;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class DismissibleListAdapter extends BaseListAdapter<ItemList> {

    private final Callable<Void> buttonCallback;

    @Inject
    public DismissibleListAdapter(PagedModelSource<ItemList> modelSource, IViewHelper viewHelper,
                                  final Callable<Void> buttonCallback) {
        super(viewHelper, modelSource);

        // Assigned before refresh, so rows built during the first load already have it.
        this.buttonCallback = buttonCallback;

        staticListViews.add(endOfStreamView);
        refresh();
    }

    @Override
    protected View generateNewView(ItemList itemList) {
        return viewHelper.createDismissableItemView(itemList, buttonCallback);
    }

    @Override
    protected View populateView(ItemList itemList, View view, ViewGroup parent) {
        return viewHelper.populateDismissableItemView(itemList, view, buttonCallback);
    }
}
