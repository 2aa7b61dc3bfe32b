package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Load lists for a user
 */
public class ListOfListsLoader extends AsyncTaskLoader<ItemListWithItemIds[]> implements PageableLoader {
    /**
     * Id used to register this loader with a LoaderManager. It must not clash with other loader
     * ids there.
     */
    public static final int loaderUID = 1743329692;

    /**
     * Assigned only in the constructor, so one instance always loads the same page and owner.
     */
    private int page;
    private IListService listService;
    private IUserService userService;
    private User listOwner;
    private AtomicInteger total = new AtomicInteger();

    /**
     * Loader for the signed in user's lists
     * @param context Context from which to instantiate loader
     * @param listService Service to use to get the lists from
     * @param userService Service to use to get the user from
     * @param page Page of data to get
     */

    public ListOfListsLoader(Context context, IListService listService, IUserService userService, int page) {

        // The owner is the user who is current when the loader is built, not when it runs.
        this(context, listService, userService, WamoApplication.instance().getCurrentUser(),page);
    }

    public ListOfListsLoader(Context context, IListService listService, IUserService userService, User listOwner, int page) {
        super(context);
        this.listService = listService;
        this.userService = userService;
        this.listOwner = listOwner;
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

    /**
     * If refreshUser throws, getLists is skipped and null is returned.
     */
    @Override
    public ItemListWithItemIds[] loadInBackground() {
        Log.d("PERFORMANCE", "loadInBackground");
        ItemListWithItemIds[] lists = null;
        try {
            // The current user is refreshed before the lists are fetched, so that call sees
            // up-to-date user data.
            userService.refreshUser(WamoApplication.instance().getCurrentUser());
            // listOwner selects whose lists are loaded; the current user is passed as the viewer.
            lists = listService.getLists(listOwner, WamoApplication.instance().getCurrentUser(), page, total);
        }
        catch (ServiceException e) {
            Log.e(getClass().getCanonicalName(),"Exception while getting the lists from the service",e);
        }
        return lists;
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
