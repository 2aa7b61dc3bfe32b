/*
 * Shows a paged list of users linked to one item and one rating, both read from the hosting
 * activity's intent. The fragment is itself both the adapter's page requester and the
 * LoaderManager callbacks. createLoader starts a loader per page with the ID loaderUID + page, and
 * onCreateLoader turns that ID back into a page for EmotionUserListLoader. onLoadFinished then
 * appends the page and records the total that limits further requests.
 */
package com.calvoria.android.wamo.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.EmotionUserListAdapter;
import com.calvoria.android.wamo.activities.loaders.EmotionUserListLoader;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.activities.loaders.PageableLoader;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.fragment.RoboListFragment;

public class EmotionUserListFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks<User[]>, LoaderCreator, View.OnClickListener {
    private static final int loaderUID = 742880806;
    @Inject
    private IUserService userService;
    @Inject
    private IItemService itemService;
    private EmotionUserListAdapter dataAdapter;
    private int dataLoaderTotal;
    private Item item;
    private Rating rating;

    public EmotionUserListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(this.getClass().getCanonicalName(), "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        item = (Item) this.getActivity().getIntent().getSerializableExtra("item");
        rating = (Rating) this.getActivity().getIntent().getSerializableExtra("rating");

        dataAdapter = new EmotionUserListAdapter(getActivity(), this, userService);
        setListAdapter(dataAdapter);
        // -1 marks the total as unknown, so the first createLoader call always requests a page.
        dataLoaderTotal = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<User[]> onCreateLoader(int id, Bundle args) {
        dataAdapter.showEndOfStreamProgressIndicator();
        // item and rating are set in onActivityCreated before the adapter exists, so they are in
        // place when the adapter asks for a page. Either is null if its intent extra is missing.
        return new EmotionUserListLoader(getActivity(), itemService, item, rating, id - loaderUID);
    }

    @Override
    public void onLoadFinished(Loader<User[]> loader, User[] data) {
        if (loader instanceof PageableLoader) {
            dataLoaderTotal = ((PageableLoader) loader).getTotal();
            int currentPage = ((PageableLoader) loader).getPage();
            dataAdapter.addPageToLists(currentPage,data);
        }
        // Called on every finished load, even when no page was added.
        dataAdapter.showEndOfStreamIcon();
    }

    @Override
    public void onLoaderReset(Loader<User[]> loader) {
        Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
    }

    @Override
    public void createLoader(int page) {
        // For example, page 2 gives the ID 742880808. It is requested only while the adapter has
        // fewer rows than the last reported total, such as 30 of 50.
        if (dataLoaderTotal < 0 || dataAdapter.getCount() < dataLoaderTotal) {
            this.getActivity().getSupportLoaderManager().initLoader(loaderUID + page, null, this);
        }
    }

    @Override
    public void onClick(View view) {
        // Toggles the clicked view's selected state; nothing else in the fragment changes.
        view.setSelected(!view.isSelected());
    }

}
