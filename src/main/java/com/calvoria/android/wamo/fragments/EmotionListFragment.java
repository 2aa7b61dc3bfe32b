/*
 * Shows two paged lists of items for one user and one rating, both read from the hosting
 * activity's intent, with two toggle buttons that switch the list between them. onViewCreated
 * decides whose items are shown and labels the buttons. onActivityCreated, which the fragment
 * lifecycle calls afterwards, builds one adapter per list and starts page 1 of each. Each nested
 * creator both requests more pages for its adapter and receives the loaded pages, so loading,
 * paging and the count label for one list stay inside that creator.
 */
package com.calvoria.android.wamo.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.EmotionListAdapter;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.activities.loaders.OtherEmotionListLoader;
import com.calvoria.android.wamo.activities.loaders.OwnEmotionListLoader;
import com.calvoria.android.wamo.activities.loaders.PageableLoader;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.EmotionListType;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;
import com.calvoria.android.wamo.views.FlipperButton;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class EmotionListFragment extends RoboListFragment {
    @Inject
    private IListService listService;
    @Inject
    private IUserService userService;
    @InjectView(R.id.leftCount)
    private TextView leftCount;
    @InjectView(R.id.rightCount)
    private TextView rightCount;
    @InjectView(R.id.leftButtonContainer)
    private View leftButtonContainer;
    @InjectView(R.id.rightButtonContainer)
    private View rightButtonContainer;
    /**
     * Null when the intent carries no "user" extra. In that case emotionOwnerId falls back to the
     * current user's ID, so emotionOwnerId is set either way once onViewCreated has run.
     */
    private User emotionOwner;
    private int emotionOwnerId;
    private FlipperButton rightButton;
    private FlipperButton leftButton;
    private EmotionListAdapter ownEmotionAdapter;
    private EmotionListAdapter otherEmotionAdapter;
    /**
     * Created as field initializers so they already exist when onActivityCreated passes them to
     * the adapters and the loader manager.
     */
    private final OwnEmotionLoaderCreator ownEmotionLoaderCreator = new OwnEmotionLoaderCreator();
    private final OtherEmotionLoaderCreator otherEmotionLoaderCreator = new OtherEmotionLoaderCreator();
    private Rating rating;
    /**
     * Shared by both buttons. It compares the clicked view by identity with leftButton and
     * rightButton, marks that button's container selected and the other unselected, and swaps the
     * list adapter. Both adapters stay in fields, so switching back shows the same adapter object
     * again.
     */
    private final View.OnClickListener switchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == leftButton) {
                leftButtonContainer.setSelected(true);
                rightButtonContainer.setSelected(false);
                EmotionListFragment.this.setListAdapter(ownEmotionAdapter);
            } else if (view == rightButton) {
                leftButtonContainer.setSelected(false);
                rightButtonContainer.setSelected(true);
                EmotionListFragment.this.setListAdapter(otherEmotionAdapter);
            } else {
                // Reached only if this listener is attached to a view other than the two buttons.
                throw new IllegalStateException("Unknown view is using the click listener." + view);
            }

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null when the intent has no "rating" extra; it is passed unchanged to both loaders.
        rating = (Rating) getActivity().getIntent().getSerializableExtra("rating");
        boolean currentUserAllowedToUnemote;
        // Unemoting is allowed when the current user follows the viewed user or is that user.
        // Without a "user" extra, emotionOwnerId equals the current user's ID, so the result is
        // true. This relies on onViewCreated having already set emotionOwner and emotionOwnerId.
        if ((emotionOwner != null && emotionOwner.isCurrentUserFollowing()) || emotionOwnerId == WamoApplication.instance().getCurrentUser().getId()) {
            currentUserAllowedToUnemote = true;
        } else {
            currentUserAllowedToUnemote = false;
        }

        ownEmotionAdapter = new EmotionListAdapter(getActivity(), ownEmotionLoaderCreator, currentUserAllowedToUnemote);
        otherEmotionAdapter = new EmotionListAdapter(getActivity(), otherEmotionLoaderCreator, currentUserAllowedToUnemote);
        // The left list is shown first, matching the left container that onViewCreated marked as
        // selected.
        setListAdapter(ownEmotionAdapter);
        // start with the first page of each list
        getActivity().getSupportLoaderManager().initLoader(OwnEmotionLoaderCreator.loaderUID + 1, null, ownEmotionLoaderCreator);
        // Loader IDs are loaderUID + page; for example, page 1 of the other list is 798965267 + 1
        // = 798965268, and onCreateLoader subtracts loaderUID to get the page back. The two
        // different bases keep the two lists' IDs apart inside the activity's shared
        // LoaderManager.
        getActivity().getSupportLoaderManager().initLoader(OtherEmotionLoaderCreator.loaderUID + 1, null, otherEmotionLoaderCreator);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emotion_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call comes first because RoboGuice's fragment fills the @InjectView fields
        // here; leftCount and the containers are used only after it.
        super.onViewCreated(view, savedInstanceState);
        emotionOwner = (User) getActivity().getIntent().getSerializableExtra("user");
        if (emotionOwner == null) {
            emotionOwnerId = WamoApplication.instance().getCurrentUser().getId();
        } else {
            emotionOwnerId = emotionOwner.getId();
        }

        final TextView leftButtonText = (TextView) leftButtonContainer.findViewById(R.id.leftButtonText);
        final TextView rightButtonText = (TextView) rightButtonContainer.findViewById(R.id.rightButtonText);
        // These are labels only. The data each list holds is fixed by the EmotionListType passed
        // to its loader.
        if (emotionOwnerId == WamoApplication.instance().getCurrentUser().getId()) {
            leftButtonText.setText("My Items");
        } else {
            leftButtonText.setText("Their Items");
        }

        rightButtonText.setText("Owned by others");
        // Replaced by each list's total when that list's first page finishes loading.
        leftCount.setText("Loading...");
        rightCount.setText("Loading...");

        // The buttons are kept in fields so switchButtonListener can tell the two clicks apart by
        // identity.
        rightButton = (FlipperButton) rightButtonContainer.findViewById(R.id.followingButton);
        rightButton.setOnClickListener(switchButtonListener);

        leftButton = (FlipperButton) leftButtonContainer.findViewById(R.id.followersButton);
        leftButton.setOnClickListener(switchButtonListener);

        // Only the left container is marked selected here; the right one stays as it is until a
        // button is clicked.
        leftButtonContainer.setSelected(true);
    }

    /**
     * Pages the OTHER item list for the emotion owner. It acts both as the adapter's page
     * requester and as the LoaderManager callbacks.
     */
    private class OtherEmotionLoaderCreator implements LoaderCreator, LoaderManager.LoaderCallbacks<Item[]> {

        /**
         * Stays -1 until the first page reports a total. A negative value lets createLoader
         * request a page without checking.
         */
        private int otherEmotionTotal = -1;
        private static final int loaderUID = 798965267;

        @Override
        public void createLoader(int page) {
            // Page N is requested only while the total is unknown or the adapter holds fewer rows
            // than the total. For example, 20 rows of 45 requests more, and 45 of 45 stops. When
            // initLoader gets an ID that is already registered, it reuses that loader instead of
            // starting a new one.
            if (otherEmotionTotal < 0 || otherEmotionAdapter.getCount() < otherEmotionTotal) {
                getActivity().getSupportLoaderManager().initLoader(loaderUID + page, null, this);
            }
        }

        @Override
        public Loader<Item[]> onCreateLoader(int id, Bundle args) {
            // Called only when initLoader creates a new loader. It shows the footer spinner until
            // onLoadFinished runs.
            otherEmotionAdapter.showEndOfStreamProgressIndicator();
            // id - loaderUID recovers the page number that createLoader encoded.
            return new OtherEmotionListLoader(getActivity(), listService, emotionOwnerId, rating, EmotionListType.OTHER, id - loaderUID);
        }

        @Override
        public void onLoadFinished(Loader<Item[]> loader, Item[] data) {
            if (loader instanceof PageableLoader) {
                // The total from the latest page replaces the earlier one. It drives both the gate
                // in createLoader and the right count label.
                otherEmotionTotal = ((PageableLoader) loader).getTotal();
                int currentPage = ((PageableLoader) loader).getPage();
                otherEmotionAdapter.addPageToLists(currentPage, data);
                rightCount.setText(Integer.toString(otherEmotionTotal));
            }
            // Runs for every finished load, so the spinner is replaced even when the loader is not
            // a PageableLoader and no page was added.
            otherEmotionAdapter.showEndOfStreamIcon();
        }

        @Override
        public void onLoaderReset(Loader<Item[]> loader) {
            // Only logs the loader ID; no adapter method is called here.
            Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
        }
    }

    /**
     * Uses the same paging scheme as OtherEmotionLoaderCreator, but for the OWN list, with its own
     * ID base and the left count label.
     */
    private class OwnEmotionLoaderCreator implements LoaderCreator, LoaderManager.LoaderCallbacks<Item[]> {

        public static final int loaderUID = 143089999;
        private int ownEmotionTotal = -1;

        @Override
        public void createLoader(int page) {
            if (ownEmotionTotal < 0 || ownEmotionAdapter.getCount() < ownEmotionTotal) {
                getActivity().getSupportLoaderManager().initLoader(loaderUID + page, null, this);
            }
        }

        @Override
        public Loader<Item[]> onCreateLoader(int id, Bundle args) {
            ownEmotionAdapter.showEndOfStreamProgressIndicator();
            return new OwnEmotionListLoader(getActivity(), listService, emotionOwnerId, rating, EmotionListType.OWN, id - loaderUID);
        }

        @Override
        public void onLoadFinished(Loader<Item[]> loader, Item[] data) {
            if (loader instanceof PageableLoader) {
                ownEmotionTotal = ((PageableLoader) loader).getTotal();
                int currentPage = ((PageableLoader) loader).getPage();
                ownEmotionAdapter.addPageToLists(currentPage, data);
                leftCount.setText(Integer.toString(ownEmotionTotal));
            }
            ownEmotionAdapter.showEndOfStreamIcon();
        }

        @Override
        public void onLoaderReset(Loader<Item[]> loader) {
            Log.e(getClass().getCanonicalName(), "loader reset:" + loader.getId());
        }
    }

}
