/*
 * Lists the current user's rewards in rows that IViewHelper builds and fills, ends the list with
 * the end-of-stream view, and starts loading at construction through refresh.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.MyReward;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@SuppressLint("UseSparseArrays")
@ContextSingleton
public class MyRewardsAdapter extends BaseListAdapter<MyReward> {

    @Inject
    public MyRewardsAdapter(PagedModelSource<MyReward> modelSource, IViewHelper viewHelper) {
        super(viewHelper, modelSource);

        // set up static views
        staticListViews.add(endOfStreamView);

        // populate items via loader
        refresh();
    }

    @Override
    protected View generateNewView(final MyReward item) {
        return viewHelper.createMyRewardView(item);
    }

    @Override
    protected View populateView(final MyReward item, View view, final ViewGroup parent) {

        // A new callback is made on each bind. When a row invokes it, the whole adapter is
        // refreshed, so an action on one reward reloads all of them.
        Callable<Void> callback = new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                MyRewardsAdapter.this.refresh();
                return null;
            }
        };

        return viewHelper.populateMyRewardView(item, view, callback);
    }
}
