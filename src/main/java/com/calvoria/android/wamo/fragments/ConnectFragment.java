/*
 * Shows one horizontally scrolling row of recommended users for a connection type, with follow and
 * unfollow buttons and a link to the full list. The type is picked from the id of the inflated
 * root view. Pages load through loaders whose id is ConnectLoader.loaderUID(type) plus the page
 * number, so onCreateLoader gets the page back by subtraction. Scrolling right asks for the page
 * after the last one received, but a load starts only once the visible rows reach the end of the
 * downloaded users or nothing is downloaded yet; each new page is appended and the page counter is
 * advanced from the loader id.
 */
package com.calvoria.android.wamo.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.FeaturedActivity;
import com.calvoria.android.wamo.activities.adapters.ConnectAdapter;
import com.calvoria.android.wamo.activities.adapters.FollowCallback;
import com.calvoria.android.wamo.activities.adapters.UnfollowCallback;
import com.calvoria.android.wamo.activities.loaders.ConnectLoader;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RecommendedConnectionType;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.ArrayList;
import java.util.Arrays;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ConnectFragment extends RoboFragment implements LoaderManager.LoaderCallbacks<User[]> {

    private View connect_view;
    private ConnectAdapter connectAdapter;
    private ArrayList<User> recommendedUsers = new ArrayList<>();

    private LinearLayoutManager mLayoutManager;

    @InjectView(R.id.connections_type_view_all) private TextView view_all;
    @InjectView(R.id.connect_scroll_right) private View right_scroller;
    @InjectView(R.id.connect_scroll_left) public View left_scroller;

    /**
     * Number of the last page appended; scrolling right requests page + 1.
     */
    private int page = 1;

    @Inject private IUserService userService;
    @Inject private IListService listService;

    private RecommendedConnectionType recommendedType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView connect_recycler = (RecyclerView) connect_view.findViewById(R.id.connect_recycler);
        connect_recycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false);
        // The connection type comes from the root view's id, so the layout's root id must match a
        // RecommendedConnectionType.
        this.recommendedType = RecommendedConnectionType.havingViewId(connect_view.getId());
        TextView title = (TextView) connect_view.findViewById(R.id.connections_type_title);
        title.setText(this.recommendedType.getNameId());
        connect_recycler.setLayoutManager(mLayoutManager);
        connect_recycler.setItemAnimator(new DefaultItemAnimator());

        connectAdapter = new ConnectAdapter(recommendedUsers, new FollowCallback(this.userService), new UnfollowCallback(this.userService));
        connect_recycler.setAdapter(connectAdapter);
        // Adds 10 pixels to the right of every card.
        connect_recycler.addItemDecoration(new HorizontalSpaceItemDecoration(10));
        connect_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only rightward scrolling asks for more, and the request still passes the
                // end-of-list check in create_loader.
                if (dx > 0) {
                    create_loader(page + 1);
                }
            }
        });

        view_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FeaturedActivity.class);
                // FeaturedActivity receives the type's view id under "featured_type_id" to show
                // the full list for this type.
                intent.putExtra("featured_type_id", recommendedType.getViewId());
                startActivity(intent);
            }
        });

        create_loader(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.connect_view = inflater.inflate(R.layout.fragment_connect, container, false);
        return connect_view;
    }

    private void create_loader(int page){
        if(isScrollingBeyondLatestDownloadedUser()){
            // initLoader reuses a loader already registered under the same id, so repeated scroll
            // events for one page do not fetch it twice.
            this.getActivity().getSupportLoaderManager().initLoader(ConnectLoader.loaderUID(recommendedType) + page, null, this);
        }
    }

    private boolean isScrollingBeyondLatestDownloadedUser() {
        // True when the position just past the visible rows reaches the adapter's item count;
        // first visible 5 with 4 visible children gives 9, which triggers a load when 9 items are
        // held but not when 12 are.
        return this.indexOfNextVisibleUser() >= mLayoutManager.getItemCount()
                ||
                recommendedUsers.size() == 0;
    }

    private int indexOfNextVisibleUser() {
        return this.mLayoutManager.getChildCount() +
                this.mLayoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public Loader<User[]> onCreateLoader(int id, Bundle args) {
        return new ConnectLoader(this.getActivity(), this.recommendedType, this.listService, id - ConnectLoader.loaderUID(recommendedType));
    }

    /**
     * Linear scan by user id over every user already shown.
     */
    private Boolean isNotDisplayedYet(User user){
        for(User downloadedUser:recommendedUsers){
            if(downloadedUser.getId().equals(user.getId())){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader<User[]> loader, User[] data) {
        if(data != null && data.length > 0){
            // The scroll arrows appear only when a page has more than three users.
            if(data.length > 3){
                left_scroller.setVisibility(View.VISIBLE);
                right_scroller.setVisibility(View.VISIBLE);
            }

            User sampleUser = data[0];

            // Only the first user of a page is checked, so a page whose first user is already
            // shown, such as a result delivered again by a reused loader, is skipped whole.
            if(isNotDisplayedYet(sampleUser)){
                // The page is recovered as loader id minus the type's base, so the next rightward
                // scroll requests the page after it.
                this.page = loader.getId() - ConnectLoader.loaderUID(this.recommendedType);
                this.recommendedUsers.addAll(new ArrayList<>(Arrays.asList(data)));
                connectAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<User[]> loader) {

    }

    private class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mHorizontalSpace;

        public HorizontalSpaceItemDecoration(int horizontalSpace) {
            this.mHorizontalSpace = horizontalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = mHorizontalSpace;
        }
    }
}
