/*
 * Lists item lists for selection. New rows come from createListView with no button callback, and
 * rows are filled through populateSelectListView. Construction registers the end-of-stream view
 * and calls refresh() immediately.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class SelectListsAdapter<T extends ItemListWithItemIds> extends BaseListAdapter<T> {
	@Inject
	public SelectListsAdapter(PagedModelSource<T> modelSource, IViewHelper viewHelper) {
		super(viewHelper, modelSource);
		staticListViews.add(endOfStreamView);
		refresh();
	}

	@Override
	protected View generateNewView(T item) {
		// null means new rows get no button callback.
		return viewHelper.createListView(item, null);
	}

	@Override
	protected View populateView(T item, View view, ViewGroup parent) {
		return viewHelper.populateSelectListView(item, view);
	}
}
