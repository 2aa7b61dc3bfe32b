/*
 * Lists recommended item lists, building and filling each row through the view helper with the
 * shared button callback. It tells the application only once per adapter instance that recommended
 * lists were seen. One instance exists per context, and construction registers the end-of-stream
 * view and calls refresh() immediately.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.RecommendedItemList;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class RecommendedListsAdapter<T extends RecommendedItemList> extends BaseListAdapter<T> {
	private Callable<Void> buttonCallback;
	private AtomicBoolean lastSeenRecommendedListsUpdated = new AtomicBoolean(false);
	
	@Inject
	public RecommendedListsAdapter(PagedModelSource<T> modelSource, IViewHelper viewHelper, Callable<Void> buttonCallback) {
		super(viewHelper, modelSource);
		this.buttonCallback = buttonCallback;
		staticListViews.add(endOfStreamView);
		refresh();
	}

	@Override
	protected View generateNewView(T item) {
		return viewHelper.createRecommendedListView(item, buttonCallback);
	}

	@Override
	protected View populateView(T item, View view, ViewGroup parent) {
		// The flag flips once, so only the first populated row triggers the update, even if rows
		// are populated concurrently.
		if (lastSeenRecommendedListsUpdated.compareAndSet(false, true)) {
			WamoApplication.instance().updateLastRecommendedListsSeen();
		}
		return viewHelper.populateRecommendedListView(item, view, buttonCallback);
	}
}
