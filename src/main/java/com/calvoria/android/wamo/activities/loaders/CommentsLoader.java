/*
 * Loads the comments of one item for the current user on a background thread through the support
 * loader framework. Each start forces a new load and each stop cancels the running one. If the
 * comment service throws, the error is logged and the loader delivers null.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.ICommentService;

/**
 * Loads the comments of an item
 */
public class CommentsLoader extends AsyncTaskLoader<Comment[]> {
    /**
     * Public constant; nothing inside this class reads it.
     */
    public static final int loaderUID = 123456789;

    private ICommentService commentService;
    private int itemId;

    public CommentsLoader(Context context, ICommentService commentService, int itemId) {
        super(context);
        this.commentService = commentService;
        this.itemId = itemId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public Comment[] loadInBackground() {
        Comment[] comments = null;
        try {
            // The item id is fixed at construction, so loading the comments of a different item
            // needs a new loader instance.
            comments = commentService.getComments(WamoApplication.instance().getCurrentUser(), itemId);
        }
        catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(),"Exception while getting the lists from the service",e);
        }
        return comments;
    }
}
