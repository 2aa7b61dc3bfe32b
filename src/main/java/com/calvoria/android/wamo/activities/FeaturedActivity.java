/*
 * Shows a three-column grid of recommended users of one type, picked by the view id in the
 * "featured_type_id" extra, with follow and unfollow actions. Pages come from ConnectLoader, and
 * each loader's id is the type's base id plus the page number. Scrolling down asks for the next
 * page only once the grid's end is on screen. Each finished page is appended to recommendedUsers,
 * which the adapter displays, and page moves to that page's number.
 */
package com.calvoria.android.wamo.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.adapters.ConnectAdapter;
import com.calvoria.android.wamo.activities.adapters.FollowCallback;
import com.calvoria.android.wamo.activities.adapters.UnfollowCallback;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.loaders.ConnectLoader;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RecommendedConnectionType;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.ArrayList;
import java.util.Arrays;

import roboguice.inject.InjectView;

public class FeaturedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<User[]> {

	@Inject
	private IUserService userService;

	@Inject
	private IListService listService;

	@InjectView(R.id.navigationBack) private ImageButton navigationBack;
	@InjectView(R.id.pageNameText) protected TextView pageNameText;
	private RecommendedConnectionType recommendedType;

	/**
	 * Gap size in pixels and grid column count; numberOfColumns also decides which cells
	 * SpacesItemDecoration treats as the first row.
	 */
	final int pixelsBetweenCells = 2;
	final int numberOfColumns = 3;

	private LinearLayoutManager mLayoutManager;
	private ConnectAdapter connectAdapter;
	private ArrayList<User> recommendedUsers = new ArrayList<User>();
	/**
	 * Number of the last page appended; set by onLoadFinished from the finished loader's id.
	 */
	private int page = 1;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the extra is missing, the screen shows recommended brands.
		int id = getIntent().getIntExtra("featured_type_id", R.id.recommended_brands );

		recommendedType = RecommendedConnectionType.havingViewId(id);

		setContentView(R.layout.screen_featured);

		this.viewHelper.setPageName(pageNameText, recommendedType.getNameId());

		this.viewHelper.hookUpBackButton(navigationBack, this);

		RecyclerView connect_recycler = (RecyclerView) findViewById(R.id.connect_recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		connect_recycler.setHasFixedSize(true);

		mLayoutManager = new GridLayoutManager(this, numberOfColumns);
		connect_recycler.addItemDecoration(new SpacesItemDecoration(pixelsBetweenCells));
		connect_recycler.setLayoutManager(mLayoutManager);		
		connect_recycler.setItemAnimator(new DefaultItemAnimator());
		connect_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView,
					int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Only downward scrolls ask for more. With page 1 loaded this asks for page 2, and
				// initLoader reuses an existing loader with the same id instead of starting
				// another.
				if (dy > 0) {
					create_loader(page+1);
				}
			}
		});

		connectAdapter = new ConnectAdapter(recommendedUsers, new FollowCallback(userService), new UnfollowCallback(userService));
		connect_recycler.setAdapter(connectAdapter);
		create_loader(page);
	}


	// Create loader for page = page
	private void create_loader(int page){
		// A page is requested only when the grid's end is visible or nothing is loaded yet; the
		// second case lets the first call from onCreate through.
		if ( isScrollingBeyondLatestDownloadedUser() )
			getSupportLoaderManager().initLoader(ConnectLoader.loaderUID(recommendedType) + page, null, this);
	}

	private boolean isScrollingBeyondLatestDownloadedUser(){
		// Example: 3 visible children starting at position 12 give 15; with 15 items held, 15 >=
		// 15, so the next page is due.
		return indexOfNextVisibleUser() >= mLayoutManager.getItemCount() || recommendedUsers.size() == 0;
	}

	private int indexOfNextVisibleUser(){
		return mLayoutManager.getChildCount()+mLayoutManager.findFirstVisibleItemPosition();
	}

	@Override
	public Loader<User[]> onCreateLoader(int id, Bundle args) {
		// The page number comes back out of the loader id, so base+3 gives page 3.
		return new ConnectLoader(this, recommendedType, listService, id-ConnectLoader.loaderUID(recommendedType));
	}

	/**
	 * A linear scan by id over every user held so far.
	 */
	private Boolean isNotDisplayedYet(User user){
		for (User downloadedUser : recommendedUsers){
			if (downloadedUser.getId().equals(user.getId()))
				return false;
		}
		return true;
	}

	@Override
	public void onLoadFinished(Loader<User[]> loader, User[] data) {
		// An empty or failed (null) page is ignored and page does not advance.
		if ( data != null && data.length > 0 ){
			User sampleUser = data[0];
			// Only the page's first user is checked. If that user is already shown, the whole page
			// counts as a repeat and is dropped, as when a loader delivers its result again.
			if ( isNotDisplayedYet(sampleUser) ) {
				page = loader.getId()-ConnectLoader.loaderUID(recommendedType);
				// The new users go into the same list object the adapter was built with, and
				// notifying the adapter makes the new cells appear.
				recommendedUsers.addAll(new ArrayList<User>(Arrays.asList(data)));
				connectAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<User[]> loader) {
	}

	/**
	 * Gives every cell the same gap on the left, right and bottom, and a top gap everywhere except
	 * the first row, so the grid's top edge sits flush.
	 */
	public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
		private int space;

		public SpacesItemDecoration(int space) {
			this.space = space;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			outRect.left = space;
			outRect.right = space;
			outRect.bottom = space;

			// With three columns, positions 0 to 2 form the first row.
			if (parent.getChildLayoutPosition(view) < numberOfColumns) {
				outRect.top = 0;
			} else {
				outRect.top = space;
			}
		}
	}
}
