/*
 * Shows a paged list of lists, some of them initially checked, and reports the current selection
 * through getSelectedIds. The initial checked IDs come from the hosting activity's intent, either
 * from an item or from a plain ID array. The adapter receives them together with an optional
 * challenge. Pages are requested through createLoader with IDs ListOfListsLoader.loaderUID + page,
 * and onLoadFinished appends each page and stores the total that stops further requests.
 */
package com.calvoria.android.wamo.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.adapters.ListOfListsAdapter;
import com.calvoria.android.wamo.activities.loaders.ListOfListsLoader;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.activities.loaders.PageableLoader;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.Arrays;
import java.util.HashSet;

import roboguice.fragment.RoboListFragment;

public class ListOfListsFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks<ItemListWithItemIds[]>, LoaderCreator, View.OnClickListener, SelectableFragment {
    @Inject
    private IListService listService;
    @Inject
    private IUserService userService;

    public int customButtonResourceId;
    private ListOfListsAdapter listsAdapter;
    private int loaderTotal;

    public ListOfListsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Item item = (Item) getActivity().getIntent().getSerializableExtra("item");
        Log.d(getClass().getCanonicalName(), "item:" + item);
        // Null when the intent has no "challenge" extra; it is handed to the adapter as is.
        final Challenge challenge = (Challenge) getActivity().getIntent().getSerializableExtra("challenge");
        Log.d(getClass().getCanonicalName(), "challenge:" + challenge);
        int[] checkedIds = null;
        HashSet<Integer> checkedSet = null;
        // With an "item" extra, that item's list IDs become the initially checked set; without
        // one, the "list" ids do.
        if (item == null) {
            // In this branch the intent must carry extras holding a "list" int array, because the
            // loop iterates it directly. Duplicate IDs collapse into one entry in the set.
            checkedIds = getActivity().getIntent().getExtras().getIntArray("list");
            checkedSet = new HashSet<Integer>();
            for (int id : checkedIds) {
                checkedSet.add(id);
            }
        } else {
            checkedSet = item.getListIds();
        }
        // checkedIds stays null in the item branch, so this logs "null" there.
        Log.d(getClass().getCanonicalName(), "checkedIds:" + Arrays.toString(checkedIds));
        // The fragment is passed in two places, because it implements both LoaderCreator and
        // View.OnClickListener for the adapter to use.
        listsAdapter = new ListOfListsAdapter(getActivity(), this, checkedSet, this, challenge);
        setListAdapter(listsAdapter);
        loaderTotal = -1;
    }

    @Override
    public Loader<ItemListWithItemIds[]> onCreateLoader(int id, Bundle args) {
        listsAdapter.showEndOfStreamProgressIndicator();
        // id - ListOfListsLoader.loaderUID recovers the page number that createLoader encoded.
        return new ListOfListsLoader(getActivity(), listService, userService, id - ListOfListsLoader.loaderUID);
    }

    @Override
    public void onLoadFinished(Loader<ItemListWithItemIds[]> loader, ItemListWithItemIds[] data) {
        // The same tag and text are logged on entry and exit, bracketing the adapter update.
        Log.d("PERFORMANCE", "onLoadFinished");

        if (loader instanceof PageableLoader) {
            loaderTotal = ((PageableLoader) loader).getTotal();
            int currentPage = ((PageableLoader) loader).getPage();
            listsAdapter.addPageToLists(currentPage, data);
        }

        // Runs for every finished load, even when no page was added.
        listsAdapter.showEndOfStreamIcon();
        Log.d("PERFORMANCE", "onLoadFinished");
    }

    @Override
    public void onLoaderReset(Loader<ItemListWithItemIds[]> loader) {
        Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
    }

    @Override
    public void createLoader(int page) {
        // loaderTotal is -1 until a page reports a total. After that, pages are requested only
        // while the adapter holds fewer rows than the total. initLoader reuses a loader whose ID
        // is already registered.
        if (loaderTotal < 0 || listsAdapter.getCount() < loaderTotal) {
            this.getActivity().getSupportLoaderManager().initLoader(ListOfListsLoader.loaderUID + page, null, this);
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(getClass().getCanonicalName(), "actionButtonClicked!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Only toggles the view's selected state; getSelectedIds reads the selection from the
        // adapter, not from this method.
        view.setSelected(!view.isSelected());
    }

    @Override
    public HashSet<Integer> getSelectedIds() {
        // Valid only after onActivityCreated has created listsAdapter, since the selection is held
        // by the adapter.
        return listsAdapter.getSelectedIds();
    }
}
