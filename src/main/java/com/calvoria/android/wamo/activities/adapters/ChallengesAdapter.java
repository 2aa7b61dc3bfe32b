/*
 * Lists challenges and hands the building and refilling of each row to the view helper. The
 * constructor adds the end-of-stream view as a fixed extra row and calls refresh, so loading
 * starts as soon as the adapter is injected. ContextSingleton gives one shared instance per
 * context.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.Challenge;

import roboguice.inject.ContextSingleton;

@SuppressLint("UseSparseArrays")
@ContextSingleton
public class ChallengesAdapter extends BaseListAdapter<Challenge> {

    @Inject
    public ChallengesAdapter(PagedModelSource<Challenge> modelSource, IViewHelper viewHelper) {
        super(viewHelper, modelSource);
        this.staticListViews.add(endOfStreamView);
        // Called last, so the static row is already in place before the first load.
        refresh();
    }

    @Override
    protected View generateNewView(Challenge item) {
        return viewHelper.createChallengeView(item);
    }

    @Override
    protected View populateView(Challenge item, View view, ViewGroup parent) {
        return viewHelper.populateChallengeView(item, view);
    }
}
