/*
 * Fetches one page of the users who gave a given item a given rating, for the current user, on a
 * background thread. onStartLoading always forces a new load and onStopLoading cancels any running
 * one. loadInBackground asks the item service for that page of ratings and returns null if the
 * service throws. The counter handed to the service is what getTotal later reports as the overall
 * number.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Load users for a specific item
 */
public class EmotionUserListLoader extends AsyncTaskLoader<User[]> implements PageableLoader {

    /**
     * The whole item object is kept and passed to the service, not only its id.
     */
    private final Item item;
    private final Rating rating;
    private final int page;
    private final IItemService itemService;

    private final AtomicInteger total = new AtomicInteger();

    public EmotionUserListLoader(Context context, IItemService itemService, Item item, Rating rating, int page) {
        super(context);
        this.itemService = itemService;
        this.item = item;
        this.rating = rating;
        Log.d(getClass().getCanonicalName(), "Loading page:" + page);
        this.page = page;
    }

    @Override
    protected void onStartLoading() {
        Log.d("PERFORMANCE", "onStartLoading");
        forceLoad();
    }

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
            // The rating picks which users are returned, and page picks which slice of them.
            users = itemService.getItemRatings(WamoApplication.instance().getCurrentUser(), item, rating, page, total);
        }
        catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(), "Exception while getting the users from the service", e);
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
