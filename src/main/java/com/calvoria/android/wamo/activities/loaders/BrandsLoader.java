/*
 * Fetches one page of recommended brand connections for the current user on a background thread,
 * through the Android support loader framework. Each time the framework starts the loader,
 * onStartLoading forces a new load instead of delivering an earlier result, and onStopLoading
 * cancels a running one. loadInBackground asks the list service for the page and passes it a
 * shared counter for the overall count, which getTotal reads later. A service failure is logged
 * and the loader delivers null instead of throwing.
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
 * Loads recommended brand connections
 */
public class BrandsLoader extends AsyncTaskLoader<User[]> implements PageableLoader {

    private final int page;
    private final IListService listService;
    /**
     * Handed to the service call in loadInBackground, which runs on a worker thread, and read by
     * getTotal on the caller's thread; the atomic holder keeps that cross-thread value visible. It
     * stays 0 until a load has set it.
     */
    private final AtomicInteger total = new AtomicInteger();

    public BrandsLoader(Context context, IListService listService, int page) {
        super(context);
        this.listService = listService;
        // Logged at construction rather than at load time, so it shows when the loader for a page
        // is created, not when it runs.
        Log.d(getClass().getCanonicalName(),"Loading page:" + page);
        this.page = page;
    }

    @Override
    protected void onStartLoading() {
        Log.d("PERFORMANCE", "onStartLoading");
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        Log.d("PERFORMANCE", "onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public User[] loadInBackground() {
        Log.d("PERFORMANCE", "loadInBackground");
        User[] users = null;
        try {
            users = listService.getRecommendedConnections(WamoApplication.instance().getCurrentUser(), RecommendedConnectionType.BRANDS, page, total);
        }
        catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(),"Exception while getting the lists from the service",e);
        }
        return users;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getTotal() {
        return total.get();
    }
}
