/*
 * Shows a paged item stream in a list and picks between two loaders, MyStreamLoader or
 * WamoStreamLoader, by the fragment's own ID. createLoader and onCreateLoader make the same
 * choice, so the ID base added when a page is requested is the one subtracted to recover the page.
 * onCreateView also installs two listeners. A scroll listener drops focus, and the soft keyboard
 * for an EditText, once the user starts dragging. A recycler listener clears the image of rows
 * sent for reuse.
 */
package com.calvoria.android.wamo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.adapters.HomeStreamAdapter;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.activities.loaders.MyStreamLoader;
import com.calvoria.android.wamo.activities.loaders.PageableLoader;
import com.calvoria.android.wamo.activities.loaders.WamoStreamLoader;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.services.interfaces.ICommentService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.fragment.RoboListFragment;

public class HomeStreamFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks<Item[]>, LoaderCreator {
    @Inject
    private IUserService userService;
    @Inject
    private IItemService itemService;
    @Inject
    private IListService listService;
    @Inject
    private ICommentService commentService;
    private HomeStreamAdapter homeStreamAdapter;
    /**
     * Stays -1 until the first page reports its total.
     */
    private int loaderTotal;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        homeStreamAdapter = new HomeStreamAdapter(getActivity(), this, itemService, userService, commentService);
        setListAdapter(homeStreamAdapter);
        loaderTotal = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the layout's root has to be a ListView for this cast to
        // succeed.
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_home_stream, null);
        // Clearing the drawable when a row is scrapped keeps the previous item's image from
        // showing on the reused row.
        listView.setRecyclerListener(new MyRecycleListener());
        listView.setOnScrollListener(clearFocusFromCommentEntry());
        return listView;
    }

    @NonNull
    private AbsListView.OnScrollListener clearFocusFromCommentEntry() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Acts only when a finger-driven scroll starts, not on fling or idle states.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == i) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }

                    // currentFocus still refers to the same view after clearFocus, so its window
                    // token can still hide the keyboard. A null value fails instanceof, so no
                    // extra null check is needed.
                    if (currentFocus instanceof EditText) {
                        InputMethodManager imm = (InputMethodManager) currentFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Scans only the direct children of v and returns the first ImageView, or null if there is
     * none. The cast throws if v is not a ViewGroup.
     */
    private ImageView findItemImage(View v) {
        for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++ ){
            final View nextChild = ((ViewGroup) v).getChildAt(i);
            if (nextChild instanceof ImageView) {
                return (ImageView) nextChild;
            }
        }
        return null;
    }

    @Override
    public Loader<Item[]> onCreateLoader(int id, Bundle args) {
        homeStreamAdapter.showEndOfStreamProgressIndicator();
        // Must pick the same loader class as createLoader, because the ID was built from that
        // class's loaderUID. Subtracting it gives the page; for example, loaderUID + 3 yields page
        // 3.
        return getId() == R.id.myStreamFragment ?
            new MyStreamLoader(getActivity(), listService, userService, id - MyStreamLoader.loaderUID) :
            new WamoStreamLoader(getActivity(), listService, userService, id - WamoStreamLoader.loaderUID);
    }

    @Override
    public void onLoadFinished(Loader<Item[]> loader, Item[] data) {
        if (loader instanceof PageableLoader) {
            loaderTotal = ((PageableLoader) loader).getTotal();
            int currentPage = ((PageableLoader) loader).getPage();
            homeStreamAdapter.addPageToLists(currentPage, data);
        }
        // Always runs, so the progress indicator is replaced even when no page was added.
        homeStreamAdapter.showEndOfStreamIcon();
    }

    @Override
    public void onLoaderReset(Loader<Item[]> loader) {
        Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
    }

    @Override
    public void createLoader(int page) {
        // A total of -1 means nothing has loaded yet, so the first page is always requested. The
        // adapter counts the end-of-stream row too, so it is left out of the comparison.
        if (loaderTotal < 0 || homeStreamAdapter.getCount() - 1 < loaderTotal) {
            int loaderUID;
            // Uses the same fragment-ID test as onCreateLoader, so the ID base stays consistent
            // between request and creation.
            if (getId() == R.id.myStreamFragment) {
                loaderUID = MyStreamLoader.loaderUID;
            } else {
                loaderUID = WamoStreamLoader.loaderUID;
            }
            this.getActivity().getSupportLoaderManager().initLoader(loaderUID + page, null, this);
        }
    }

    /**
     * Registered in onCreateView; it receives each row view that the list moves to its reuse pool.
     */
    private class MyRecycleListener implements AbsListView.RecyclerListener {
        @Override
        public void onMovedToScrapHeap(View view) {
            findItemImage(view).setImageDrawable(null);
        }
    }
}
