/*
 * Shows the current user's own lists, with four fixed rows for the Love, Hate, Want and Need
 * ratings placed ahead of the paged lists from the superclass. Positions 0 to 3 map to those fixed
 * views, and every later position is shifted down by four before it reaches UserListsAdapter, so
 * counts, ids and views all use the same offset. refresh() fetches the owner through the injected
 * Callable, posts the four item counts to the UI handler, and then lets the superclass reload its
 * pages.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class OwnListsAdapter extends UserListsAdapter<ItemListWithItemIds> {
	private Callable<User> listOwnerSource;
	private final View loveListView;
    private final View hateListView;
    private final View wantListView;
    private final View needListView;
	
	@Inject
	public OwnListsAdapter(PagedModelSource<ItemListWithItemIds> listSource, IUserService userService, IViewHelper viewHelper, Callable<User> listOwnerSource) {
		// Passing true skips the superclass refresh. refresh() is overridden here, so running it
		// from the superclass constructor would happen before the four row views below are
		// assigned, and they would still be null.
		super(listSource, viewHelper, true);
		this.listOwnerSource = listOwnerSource;
		loveListView = viewHelper.createListView(viewHelper.getEmotionIconIdForRating(Rating.LOVE), "Love", 0, null);
		// Each fixed view is added after the end-of-stream view that the superclass constructor
		// already added, in Love, Hate, Want, Need order.
		staticListViews.add(loveListView);
		hateListView = viewHelper.createListView(viewHelper.getEmotionIconIdForRating(Rating.HATE), "Hate", 0, null);
		staticListViews.add(hateListView);
		wantListView = viewHelper.createListView(viewHelper.getEmotionIconIdForRating(Rating.WANT), "Want", 0, null);
		staticListViews.add(wantListView);
		needListView = viewHelper.createListView(viewHelper.getEmotionIconIdForRating(Rating.NEED), "Need", 0, null);
		staticListViews.add(needListView);
		
		// Called only once all four fixed views exist, so the posted count updates have views to
		// change.
		refresh();
	}

	/**
	 * Returns null when the owner source throws; the exception is printed and handed to the view
	 * helper instead of propagating.
	 */
	private User refreshUser() {
		User user = null;
		try {
			user = listOwnerSource.call();
		} catch (Exception e) {
			e.printStackTrace();
			viewHelper.handleException(e);
		}
		return user;
	}

	@Override
	public void refresh() {
		final User currentUser = refreshUser();
		if (currentUser != null) {
			// The four count updates are posted to the UI handler rather than made inline; when no
			// user was obtained, the counts keep their previous values.
			WamoApplication.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                	viewHelper.changeListItemNumber(currentUser.getLovedItemsCount(), loveListView);
                	viewHelper.changeListItemNumber(currentUser.getHatedItemsCount(), hateListView);
                	viewHelper.changeListItemNumber(currentUser.getWantedItemsCount(), wantListView);
                	viewHelper.changeListItemNumber(currentUser.getNeededItemsCount(), needListView);
                }
            });
		}
		super.refresh();
	}

	@Override
	public int getCount() {
		return super.getCount() + 4;
	}

	@Override
	public int getTotal() {
		return super.getTotal() + 4;
	}

	@Override
	public long getItemId(int position) {
		// The fixed rows get ids 1 to 4; for example, position 5 asks the superclass for the id at
		// its position 1.
		return position <= 3 ? position + 1 : super.getItemId(position - 4);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listView;

		switch (position) {
		case 0:
			listView = loveListView;
			break;
		case 1:
			listView = hateListView;
			break;
		case 2:
			listView = wantListView;
			break;
		case 3:
			listView = needListView;
			break;
		default:
			// convertView is passed through only for shifted positions; the four fixed rows always
			// return their own single view.
			listView = super.getView(position - 4, convertView, parent);
			break;
		}
		return listView;
	}
}
