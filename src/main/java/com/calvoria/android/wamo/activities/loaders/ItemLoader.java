/*
 * Loads a single item by id for the current user on a background thread. Each start of the loader
 * forces a new load and each stop cancels it. A service failure is logged and the loader delivers
 * null. The PERFORMANCE log lines trace the loader's lifecycle and the fetched item.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;

/**
 * Loads a single given item
 */
public class ItemLoader extends AsyncTaskLoader<Item> {
    public static final int loaderUID = 800000000;

    private IItemService itemService;
    private int itemId;

    public ItemLoader(Context context, IItemService itemService, int itemId) {
        super(context);
        this.itemService = itemService;
        this.itemId = itemId;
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
    public Item loadInBackground() {
        Log.d("PERFORMANCE", "loadInBackground");
        Item item = null;
        try {
            item = itemService.getItem(WamoApplication.instance().getCurrentUser(), itemId);
            Log.d("PERFORMANCE", "loadInBackground" + item);
        }
        catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(), "Exception while getting the item from the service", e);
        }
        // Runs after the try on both success and failure, so on failure it logs the item as null.
        Log.d("PERFORMANCE", "loadInBackground-" + item);
        return item;
    }
}
