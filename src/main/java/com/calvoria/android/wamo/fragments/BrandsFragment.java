/*
 * Shows brand users in a grid and lets the user follow or unfollow each one. Pages are fetched
 * through loaders whose id is this fragment's random loaderId plus the page number, so
 * onCreateLoader gets the page back by subtracting loaderId. The adapter calls createLoader when
 * it wants another page, and onLoadFinished appends that page and records the server total, which
 * later stops further requests. Clicking a brand runs a background follow or unfollow call and
 * flips the view's selected state only when the call succeeds.
 */
package com.calvoria.android.wamo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.BrandsAdapter;
import com.calvoria.android.wamo.activities.loaders.BrandsLoader;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.activities.loaders.PageableLoader;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.HashSet;
import java.util.UUID;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class BrandsFragment extends RoboFragment implements LoaderManager.LoaderCallbacks<User[]>, LoaderCreator, SelectableFragment, View.OnClickListener {

	@Inject
	private IListService listService;

	@Inject
	private IUserService userService;

	private BrandsAdapter brandsAdapter;

	@InjectView(R.id.fragmentBrandsGrid)
	LinearLayout gridViewContainer;

	/**
	 * Total item count reported by the last finished pageable loader; -1 means no page has
	 * finished yet, which lets the first createLoader call through.
	 */
	private int loaderTotal;
	/**
	 * Random base for loader ids, so this fragment's page loaders get their own id range; with
	 * loaderId 1000, page 3 uses id 1003.
	 */
	private final int loaderId = UUID.randomUUID().hashCode();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_brands_grid, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.brandsAdapter = new BrandsAdapter(getActivity(), this, null, this, this.listService);
		getGridView().setAdapter(this.brandsAdapter);
		this.loaderTotal = -1;
	}

	private GridView getGridView() {
		// The grid is taken as the first child of the injected container layout.
		return (GridView) this.gridViewContainer.getChildAt(0);
	}

	@Override
	public Loader<User[]> onCreateLoader(int id, Bundle args) {
		this.brandsAdapter.showEndOfStreamProgressIndicator();
		// Subtracting the base turns the loader id back into the page number, e.g. 1003 - 1000
		// gives page 3.
		return new BrandsLoader(getActivity(), this.listService, id - this.loaderId);
	}

	@Override
	public void onLoadFinished(Loader<User[]> loader, User[] data) {
		if (loader instanceof PageableLoader) {
			this.loaderTotal = ((PageableLoader) loader).getTotal();
			int currentPage = ((PageableLoader) loader).getPage();
			this.brandsAdapter.addPageToLists(currentPage, data);
		}
		this.brandsAdapter.hideEndOfStreamProgressIndicator();
	}

	@Override
	public void onLoaderReset(Loader<User[]> loader) {
		Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
	}

	@Override
	public void createLoader(int page) {
		// Loads while the total is unknown or the adapter holds fewer items than the total; with a
		// total of 50, a count of 40 loads another page and a count of 50 stops.
		if (this.loaderTotal < 0 || this.brandsAdapter.getCount() < this.loaderTotal) {
			// initLoader reuses a loader already registered under the same id, so asking again for
			// a requested page does not start a second fetch.
			getActivity().getSupportLoaderManager().initLoader(this.loaderId + page, null, this);
		}
	}

	@Override
	public void onClick(final View view) {

		final View progressIndicator = LayoutInflater.from(BrandsFragment.this.getActivity()).inflate(R.layout.overlay_progress, null);
		final ViewGroup rootViewGroup = (ViewGroup) BrandsFragment.this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		// The clicked view's id is read as the adapter position of its brand.
		final int position = view.getId();

		AsyncTask<Void, Void, Boolean> followUnFollow = new AsyncTask<Void, Void, Boolean>() {

			private User user;

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean success = true;
				this.user = (User) BrandsFragment.this.brandsAdapter.getItem(position);
				// The current follow flag decides the direction: brands already followed are
				// unfollowed, others are followed.
				if (this.user.isCurrentUserFollowing()) {
					try {
						BrandsFragment.this.userService.unfollow(WamoApplication.instance().getCurrentUser(), this.user.getId());
					} catch (ServiceException e) {
						success = false;
						Log.e(BrandsFragment.this.getClass().getCanonicalName(), "Problem unfollowing Brand:" + this.user.getId(), e);
					}
				} else {
					try {
						BrandsFragment.this.userService.follow(WamoApplication.instance().getCurrentUser(), this.user.getId());
					} catch (ServiceException e) {
						success = false;
						Log.e(BrandsFragment.this.getClass().getCanonicalName(), "Problem unfollowing Brand:" + this.user.getId(), e);
					}
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The overlay is removed whether or not the call succeeded.
				rootViewGroup.removeView(progressIndicator);
				if (result) {
					// Only on success is the selection toggled, and the adapter gets the new state
					// so getSelectedIds reports the same selection.
					view.setSelected(!view.isSelected());
					BrandsFragment.this.brandsAdapter.setItemSelected(position, view.isSelected());
				}
			}
		};
		rootViewGroup.addView(progressIndicator);
		followUnFollow.execute((Void[]) null);
	}

	@Override
	public HashSet<Integer> getSelectedIds() {
		return this.brandsAdapter.getSelectedIds();
	}
}
