/*
 * Shows the comments of one item in a list whose height is stretched to fit every row. The item id
 * comes from the hosting ViewItemActivity, and a single loader under the fixed
 * CommentsLoader.loaderUID fetches all comments. Each finished load replaces the adapter contents,
 * resizes the list and notifies the activity through CallbackInterface, which the host activity
 * must implement. refreshComments restarts that loader to fetch again.
 */
package com.calvoria.android.wamo.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.activities.adapters.CommentsAdapter;
import com.calvoria.android.wamo.activities.loaders.CommentsLoader;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.services.interfaces.ICommentService;

import java.util.ArrayList;
import java.util.Arrays;

import roboguice.fragment.RoboListFragment;

public class CommentsFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks<Comment[]>, LoaderCreator
{
    private int itemId;
    private CommentsAdapter commentsAdapter;

    private ArrayList<Comment> comments = new ArrayList<>();

    /**
     * Implemented by the hosting activity; commentsRefreshed is called after every non-null load,
     * once the list has been resized.
     */
    public interface CallbackInterface
    {
        void commentsRefreshed();
    }

    @Inject
    private ICommentService commentService;

    public CommentsFragment() { /* Empty constructor */ }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The host must be a ViewItemActivity; the item id is read here before the first loader
        // starts, since onCreateLoader passes it to CommentsLoader.
        this.itemId = ((ViewItemActivity) getActivity()).getItemId();
        this.commentsAdapter = new CommentsAdapter(getActivity(), this.comments);

        this.setListAdapter(this.commentsAdapter);
        this.createNewLoader();
    }

    public void refreshComments()
    {
        // restartLoader drops the loader under the fixed id and starts a new one, where initLoader
        // would reuse it and deliver its old data.
        this.restartLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_comments, null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public Loader<Comment[]> onCreateLoader(int id, Bundle args)
    {
        return new CommentsLoader(this.getActivity(), this.commentService, this.itemId);
    }

    @Override
    public void onLoadFinished(Loader<Comment[]> loader, Comment[] data)
    {
        // The whole list is replaced on each load. A failed load (null) leaves the list as it is.
        if (data == null) return;
        this.comments = new ArrayList<Comment>(Arrays.asList(data));
        this.commentsAdapter.clear();
        this.commentsAdapter.addAll(this.comments);
        this.commentsAdapter.notifyDataSetChanged();

        final ListView commentsListView = this.getListView();

        this.setListViewHeightBasedOnChildren(commentsListView);

        ((CallbackInterface)getActivity()).commentsRefreshed();
    }

    @Override
    public void onLoaderReset(Loader<Comment[]> loader)
    {
        Log.e(this.getClass().getCanonicalName(), "loader reset:" + loader.getId());
    }

    @Override
    public void createLoader(int page)
    {
        // The page number is ignored; all comments come from one loader.
        this.createNewLoader();
    }

    private void createNewLoader()
    {
        this.getActivity().getSupportLoaderManager().initLoader(CommentsLoader.loaderUID, null, this);
    }

    private void restartLoader()
    {
        this.getActivity().getSupportLoaderManager().restartLoader(CommentsLoader.loaderUID, null, this);
    }

    /**
     * Sums the measured heights of all rows plus the dividers between them and sets that as the
     * list height, so every row shows without scrolling inside the list; three rows of 100 px with
     * 2 px dividers give 300 + 2 * 2 = 304.
     */
    public void setListViewHeightBasedOnChildren(ListView listView)
    {

        if (this.commentsAdapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        View view = null;

        for (int i = 0; i < this.commentsAdapter.getCount(); i++)
        {
            // The previous row view is passed back as the convert view, so one view is rebound and
            // measured for each position.
            view = this.commentsAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than rows; Math.max keeps the divider part at zero for an
        // empty adapter, giving a height of 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, this.commentsAdapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
