/*
 * Lists recommended items, building and filling each row through the view helper with the shared
 * button callback. It records only once per adapter instance that recommended items were seen. One
 * instance exists per context, and construction registers the end-of-stream view and calls
 * refresh() right away.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.RecommendedItem;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class RecommendedItemAdapter extends BaseListAdapter<RecommendedItem> {
	private Callable<Void> buttonCallback;
	private AtomicBoolean lastSeenRecommendedItemsUpdated = new AtomicBoolean(false);

	@Inject
	public RecommendedItemAdapter(PagedModelSource<RecommendedItem> modelSource, IViewHelper viewHelper, Callable<Void> buttonCallback) {
		super(viewHelper, modelSource);
		this.buttonCallback = buttonCallback;
		staticListViews.add(endOfStreamView);
		refresh();
	}

	@Override
	protected View generateNewView(RecommendedItem item) {
		return viewHelper.createRecommendedItemView(item, buttonCallback);
	}

	@Override
	protected View populateView(RecommendedItem item, View view, ViewGroup parent) {
		// compareAndSet lets only the first populate call, even among concurrent callers, notify
		// the application; every later row skips it.
		if (lastSeenRecommendedItemsUpdated.compareAndSet(false, true)) {
			WamoApplication.instance().updateLastRecommendedItemsSeen();
		}
		return viewHelper.populateRecommendedItemView(item, view, buttonCallback);
	}
}
