/*
 * Lists item lists whose rows are created and filled by the view helper, passing along an optional
 * button callback. The injected constructor calls refresh() immediately, while the package-private
 * one lets a subclass put off that call.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class UserListsAdapter<T extends ItemListWithItemIds> extends BaseListAdapter<T> {
	private Callable<Void> buttonCallback; 
	
	@Inject
	public UserListsAdapter(PagedModelSource<T> modelSource, IViewHelper viewHelper, Callable<Void> buttonCallback) {
		super(viewHelper, modelSource);
		this.buttonCallback = buttonCallback;
		staticListViews.add(endOfStreamView);
		refresh();
	}
	
	/**
	 * With skipRefresh true, no refresh happens here. buttonCallback stays null, so rows built by
	 * this class get no button callback.
	 */
	UserListsAdapter(PagedModelSource<T> modelSource, IViewHelper viewHelper, boolean skipRefresh) {
		super(viewHelper, modelSource);
		staticListViews.add(endOfStreamView);
		if (!skipRefresh) {
			refresh();
		}
	}

	@Override
	protected View generateNewView(T item) {
		return viewHelper.createListView(item, buttonCallback);
	}

	@Override
	protected View populateView(T item, View view, ViewGroup parent) {
		return viewHelper.populateListView(item, view, buttonCallback);
	}
}
