/*
 * Fetches one page of recommended connections of the type given at construction, for the current
 * user, on a background thread. onStartLoading forces a fresh load, onStopLoading cancels it, and
 * loadInBackground passes a counter to the list service and returns null when the service throws.
 * Unlike the pageable loaders, it offers no getter for its page or for that counter.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RecommendedConnectionType;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads recommended connections of a given type
 */
public class ConnectLoader extends AsyncTaskLoader<User[]> implements LoaderCreator {
    /**
     * The id comes from the connection type's own getLoaderUID, so it depends only on the type and
     * not on the page requested.
     */
    public static int loaderUID(RecommendedConnectionType recommendType) {
        return recommendType.getLoaderUID();
    }

    private final int page;
    private final IListService listService;
    private final AtomicInteger total = new AtomicInteger();
    private RecommendedConnectionType connectionType;

    public ConnectLoader(Context context, RecommendedConnectionType connectionType, IListService listService, int page) {
        super(context);
        this.listService = listService;
        Log.d(getClass().getCanonicalName(), "Loading page:" + page);
        this.page = page;
        this.connectionType = connectionType;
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
    public User[] loadInBackground() {
        User[] users = null;
        try {
            // The connection type chosen at construction goes straight to the service; with BRANDS
            // this makes the same request as the brand loader.
            users = listService.getRecommendedConnections(WamoApplication.instance().getCurrentUser(), connectionType, page, total);
        } catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(), "Exception while getting the lists from the service", e);
        }
        return users;
    }

    @Override
    public void createLoader(int page) {
    }
}
