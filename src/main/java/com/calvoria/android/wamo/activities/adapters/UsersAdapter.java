/*
 * Lists users with follow ticking. New rows get the tick, untick and button callbacks from the
 * view helper, and rows are repopulated with the row_person layout and a following state.
 * Construction registers the end-of-stream view and calls refresh() immediately.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.adapters.base.BaseListAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.User;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class UsersAdapter<T extends User> extends BaseListAdapter<T> {
	ObjectCallback<Object, Boolean> onTickCallback; 
	ObjectCallback<Object, Boolean> onUnTickCallback;
	Callable<Void> buttonCallback;
	private boolean selectIsAlwaysFalse;
	
	@Inject
	public UsersAdapter(PagedModelSource<T> modelSource, IViewHelper viewHelper, ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback, Callable<Void> buttonCallback, boolean selectIsAlwaysFalse) {
		super(viewHelper, modelSource);
		this.onTickCallback = onTickCallback;
		this.onUnTickCallback = onUnTickCallback;
		this.buttonCallback = buttonCallback;
		this.selectIsAlwaysFalse = selectIsAlwaysFalse;
		staticListViews.add(endOfStreamView);
		refresh();
	}

	@Override
	protected View generateNewView(T item) {
		return viewHelper.createUserView(item, onTickCallback, onUnTickCallback, buttonCallback);
	}

	@Override
	protected View populateView(T item, View view, ViewGroup parent) {
		// With selectIsAlwaysFalse set, every row shows as not followed, whatever the user's
		// state; otherwise isCurrentUserFollowing decides.
		boolean isFollowing = selectIsAlwaysFalse ? false : item.isCurrentUserFollowing();
		return viewHelper.populateUserView(R.layout.row_person, item, isFollowing, onTickCallback, onUnTickCallback, buttonCallback, view);
	}
}
