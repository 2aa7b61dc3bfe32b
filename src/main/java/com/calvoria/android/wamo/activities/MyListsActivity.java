/*
 * Shows the user's list screens as pages of a view flipper and keeps the three remote lists
 * filled: lists shared with the user, lists the user follows, and recommended items. onCreate
 * wires the flipper buttons and opens the first page, and each onResume calls refreshLists.
 * refreshLists runs one progress-bar task that builds each adapter on first use and refreshes it
 * afterwards. Each adapter pulls pages from a service call for the current user, and the adapters
 * get buttonCallback so that actions in their rows re-run refreshLists for all three lists.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.DismissibleListAdapter;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.RecommendedItemAdapter;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.views.FlipperButton;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class MyListsActivity extends BaseActivity {
	@InjectView(R.id.pageNameText)
	private TextView pageNameText;
	@InjectView(R.id.my_lists_shared)
	private View sharedListsContainer;
	@InjectView(R.id.my_lists_followed)
	private View followedListsContainer;
	@InjectView(R.id.my_lists_recommended)
	private View recommendedItemsContainer;
	@InjectView(R.id.followed_lists)
	private FlipperButton followed_lists;
	@InjectView(R.id.recommended_items)
	private FlipperButton recommended_items;
	@InjectView(R.id.shared_with_me)
	private FlipperButton lists_shared_with_me;
	@InjectView(R.id.navigationCreateList)
	private ImageButton navigationCreateList;
	@InjectView(R.id.myListsFlipperContainer)
	private ViewFlipper myListsFlipperContainer;
	@InjectView(R.id.listsIOwn)
	private FlipperButton listsIOwn;
	@InjectView(R.id.navigationBack)
	private ImageButton backButton;
	@Inject
	private IListService listService;
	@Inject
	private IItemService itemService;
	private ListView sharedLists;
	/**
	 * Each adapter field stays null until the first refreshLists task creates it; that null check
	 * is what chooses create or refresh.
	 */
	private DismissibleListAdapter sharedListsAdapter;
	private ListView followedLists;
	private DismissibleListAdapter followedListAdapter;
	private ListView recommendedItems;
	private RecommendedItemAdapter recommendedItemsAdapter;
	/**
	 * Given to every adapter as its callback, so an action in any list reloads all three lists,
	 * not only the one that changed.
	 */
	private final Callable<Void> buttonCallback = new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			refreshLists();
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_my_lists);
		//
		// find views
		//
		sharedLists = (ListView) sharedListsContainer.findViewById(R.id.list);
		// Each container holds a ListView with the same id, R.id.list, so the lookup has to be
		// scoped to the container and not made on the activity.
		recommendedItems = (ListView) recommendedItemsContainer.findViewById(R.id.list);
		followedLists = (ListView) followedListsContainer.findViewById(R.id.list);
		viewHelper.setPageName(pageNameText, R.string.my_lists);
		// The order here sets the page order, so index 0, listsIOwn, is the page clicked at the
		// end of onCreate.
		List<FlipperButton> flipperButtons = Arrays.asList(listsIOwn, lists_shared_with_me, followed_lists,
				recommended_items);
		viewHelper.hookUpFlipperButtons(myListsFlipperContainer, flipperButtons);
		//
		// create list icon
		//
		navigationCreateList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyListsActivity.this, NewListActivity.class);
				startActivity(intent);
			}
		});
		//
		// back button
		//
		backButton.setVisibility(View.INVISIBLE);
		//
		// start on the first list
		//
		flipperButtons.get(0).performClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onCreate and on every return to this screen, so the lists load on
		// first show and reload after NewListActivity or another screen closes.
		refreshLists();
	}

	private void refreshLists() {
		startTaskWithProgressBar(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// On the first run all three adapters are null and get created, in the order
				// followed, recommended, shared; later runs call refresh on the same instances.
				if (followedListAdapter != null) {
					followedListAdapter.refresh();
				} else {
					followedListAdapter = createFollowedListAdapter();
				}
				if (recommendedItemsAdapter != null) {
					recommendedItemsAdapter.refresh();
				} else {
					recommendedItemsAdapter = createRecommendedItemsAdapter();
				}
				if (sharedListsAdapter != null) {
					sharedListsAdapter.refresh();
				} else {
					sharedListsAdapter = createSharedListAdapter();
				}
				return null;
			}

			private RecommendedItemAdapter createRecommendedItemsAdapter() {
				// The current user is read on each page fetch rather than captured once. The page
				// number and the total passed to the service come from the PagedModelSource base.
				final RecommendedItemAdapter adapter = new RecommendedItemAdapter(new PagedModelSource<RecommendedItem>() {
					@Override
					public RecommendedItem[] call() throws Exception {
						final User currentUser = WamoApplication.instance().getCurrentUser();
						return getItems(currentUser);
					}

					private RecommendedItem[] getItems(final User currentUser) throws ServiceException {
						return itemService.getRecommendItems(currentUser, getPage(), total);
					}
				}, viewHelper, buttonCallback);
				// setAdapter touches a view, so it is posted to the UI handler instead of being
				// called from inside the task body. The adapter is still returned at once and
				// stored in the field.
				WamoApplication.getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						recommendedItems.setAdapter(adapter);
					}
				});
				return adapter;
			}

			private DismissibleListAdapter createSharedListAdapter() {
				final DismissibleListAdapter adapter = new DismissibleListAdapter(new PagedModelSource<ItemList>() {
					@Override
					public ItemListWithItemIds[] call() throws Exception {
						final User currentUser = WamoApplication.instance().getCurrentUser();
						return getLists(currentUser);
					}

					private ItemListWithItemIds[] getLists(final User currentUser) throws ServiceException {
						// Fetches the group lists shared with the user; apart from the service
						// method and the target ListView, this mirrors createFollowedListAdapter.
						return listService.getGroupLists(currentUser, getPage(), total);
					}
				}, viewHelper, buttonCallback);
				WamoApplication.getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						sharedLists.setAdapter(adapter);
					}
				});
				return adapter;
			}

			private DismissibleListAdapter createFollowedListAdapter() {
				final DismissibleListAdapter adapter = new DismissibleListAdapter(new PagedModelSource<ItemList>() {
					@Override
					public ItemListWithItemIds[] call() throws Exception {
						final User currentUser = WamoApplication.instance().getCurrentUser();
						return getLists(currentUser);
					}

					private ItemListWithItemIds[] getLists(final User currentUser) throws ServiceException {
						// Uses getFollowedLists, and the result goes to followedLists; a refresh
						// reuses this same source.
						return listService.getFollowedLists(currentUser, getPage(), total);
					}
				}, viewHelper, buttonCallback);
				WamoApplication.getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						followedLists.setAdapter(adapter);
					}
				});
				return adapter;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
