/*
 * Shared base for loaders that fetch one page of items from an emotion list, chosen by the list
 * owner's id, a rating and a list type, for the current user. Subclasses only forward their
 * arguments to the package-private constructor, and the loading logic lives here. Each start
 * forces a fresh background load whose result is the page of items, or null when the service
 * throws. The counter passed to the service is what getTotal reports afterwards.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.enums.EmotionListType;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the items of an emotion list
 */
public abstract class EmotionListLoaderBase extends AsyncTaskLoader<Item[]> implements PageableLoader {

    private final int emotionOwnerId;
    private final Rating rating;
    private final int page;
    private final IListService listService;
    private final EmotionListType emotionListType;

    /**
     * Starts at 0, so getTotal reports 0 before any load finishes, or when a load fails before the
     * service sets it.
     */
    private final AtomicInteger total = new AtomicInteger();

    /**
     * Package-private, so only classes in this package can subclass it; the page is kept for
     * getPage and sent to the service unchanged.
     */
    EmotionListLoaderBase(Context context, IListService listService, int emotionOwnerId, Rating rating, EmotionListType emotionListType, int page) {
        super(context);
        this.listService = listService;
        this.emotionOwnerId = emotionOwnerId;
        this.rating = rating;
        this.emotionListType = emotionListType;
        Log.d(getClass().getCanonicalName(), "Loading page:" + page);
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
    public Item[] loadInBackground() {
        Log.d("PERFORMANCE", "loadInBackground");
        Item[] items = null;
        try {
            // The current user is read when the load runs, not at construction, so a user change
            // between creation and loading affects the request.
            items = listService.getItemsOfEmotionList(WamoApplication.instance().getCurrentUser(), emotionOwnerId, rating, emotionListType, page, total);
        } catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(), "Exception while getting the lists from the service", e);
        }
        return items;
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
