/*
 * Shows the lists belonging to a user in a paged list view, where the user comes from the hosting
 * activity's intent or, failing that, the logged-in user. A user loader is created once and
 * force-reloaded on every resume. The adapter is handed the inner list-of-lists creator, whose
 * createLoader starts one loader per page. Each page loader's id is the base loader id plus the
 * page number. Finished pages go back to the adapter together with the server's total, and that
 * total then decides whether more pages are requested.
 */
package com.calvoria.android.wamo.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.MyListsAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.activities.loaders.ListOfListsLoader;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.activities.loaders.PageableLoader;
import com.calvoria.android.wamo.activities.loaders.UserLoader;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.fragment.RoboListFragment;

public class MyListsFragment extends RoboListFragment {
    private static final int NO_OF_STATIC_LISTS = 1;
    private final ListOfListsLoaderCreator listOfListsLoaderCreator = new ListOfListsLoaderCreator();
    @Inject
    private IListService listService;
    @Inject
    private IUserService userService;
    @Inject
    private IViewHelper viewHelper;
    private MyListsAdapter listsAdapter;
    /**
     * Server-reported number of lists. It stays -1 until the first page arrives, which lets
     * createLoader always start the first page.
     */
    private int loaderTotal;
    private User user;
    private Loader<User> userLoader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before the user loader is created, because UserLoaderCreator.onCreateLoader
        // reads user.getId() and initLoader calls it at once when no loader with that id exists
        // yet.
        user = (User) getActivity().getIntent().getSerializableExtra("user");
        if (user == null)
            user = WamoApplication.instance().getCurrentUser();

        listsAdapter = new MyListsAdapter(getActivity(), listOfListsLoaderCreator, listService);
        loaderTotal = -1; // put the loaderTotal out of max range of the adapter count

        userLoader = getActivity().getSupportLoaderManager().initLoader(UserLoader.loaderUID,
                null, new UserLoaderCreator());
    }

    @Override
    public void onResume() {
        super.onResume();
        setListAdapter(listsAdapter);
        // initLoader reuses a loader that already exists, so the reload is forced here on every
        // resume.
        userLoader.forceLoad();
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

    /**
     * listsAdapter is only set in onActivityCreated, so this must not be called before then.
     */
    public void followingListsOwner(Boolean isFollowedByLoggedInUser) {
        listsAdapter.followingListsOwner(isFollowedByLoggedInUser);
    }

    private class UserLoaderCreator implements LoaderManager.LoaderCallbacks<User> {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            return new UserLoader(getActivity(), userService, user.getId());
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User user) {
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
            Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
        }
    }

    private class ListOfListsLoaderCreator implements LoaderCreator, LoaderManager.LoaderCallbacks<ItemListWithItemIds[]> {
        @Override
        public Loader<ItemListWithItemIds[]> onCreateLoader(int id, Bundle args) {
            // The indicator appears as soon as a page is requested, and onLoadFinished replaces it
            // with the end-of-stream icon.
            listsAdapter.showEndOfStreamProgressIndicator();
            // Turns the loader id back into a page number, e.g. id ListOfListsLoader.loaderUID + 3
            // gives page 3.
            return new ListOfListsLoader(getActivity(), listService, userService, user, id - ListOfListsLoader.loaderUID);
        }

        @Override
        public void onLoadFinished(Loader<ItemListWithItemIds[]> loader, ItemListWithItemIds[] data) {
            // Only pageable loaders carry a page and a total. For any other loader the data is
            // dropped, but the indicator is still replaced.
            if (loader instanceof PageableLoader) {
                loaderTotal = ((PageableLoader) loader).getTotal(); // total from the server for items in the list
                int currentPage = ((PageableLoader) loader).getPage(); // get current page of data in the loader
                listsAdapter.addPageToLists(currentPage, data);
            }
            listsAdapter.showEndOfStreamIcon();
        }

        @Override
        public void onLoaderReset(Loader<ItemListWithItemIds[]> loader) {
            Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
        }

        @Override
        public void createLoader(int page) {
            // if total from server is greater than the adapter count
            if (((loaderTotal < 0 || (listsAdapter.getCount() - 1) < loaderTotal))) {
                // initLoader reuses a loader already registered under this id rather than starting
                // a second request for the same page.
                getActivity().getSupportLoaderManager().initLoader(ListOfListsLoader.loaderUID + page, null, this);
            }
        }
    }
}
