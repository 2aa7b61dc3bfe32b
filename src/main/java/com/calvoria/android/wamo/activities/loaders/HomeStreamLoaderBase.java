/*
 * Shared base for loaders that fetch one page of a home stream of the type chosen by the subclass,
 * then fill in each item's owner name and profile photo. loadInBackground first gets the page from
 * the list service, then looks up each owner through the user service, caching users by id for the
 * rest of that page. Errors from either service are logged, and the method then returns whatever
 * the items variable holds. If a user lookup fails midway, that is the page with only some owners
 * filled in.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.util.SparseArray;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the items of a home stream
 */
public abstract class HomeStreamLoaderBase extends AsyncTaskLoader<Item[]> implements PageableLoader {

    private final int page;
    private final IListService listService;
    private final IUserService userService;
    private final HomeActivity.StreamType streamType;
    private final AtomicInteger total = new AtomicInteger();

    HomeStreamLoaderBase(Context context, IListService listService, IUserService userService, int page, HomeActivity.StreamType streamType) {
        super(context);
        this.streamType = streamType;
        this.listService = listService;
        this.userService = userService;
        this.page = page;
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
    public Item[] loadInBackground() {
        Item[] items = null;
        try {
            // getPage is called instead of reading the field, so a subclass that overrides getPage
            // changes which page is requested.
            items = listService.getHomeStream(WamoApplication.instance().getCurrentUser(), getPage(), total, streamType);

            // Cache owners so each user is fetched only once
            SparseArray<User> users = new SparseArray<>();

            for (Item item : items) {
                // Example: items owned by users 7, 7 and 9 cause two user-service calls, because
                // the second item finds user 7 already cached. The cache lives only for this call,
                // so the next page fetches its owners again.
                User user = users.get(item.getUserId());
                if (user == null) {
                    user = userService.getUser(WamoApplication.instance().getCurrentUser(), item.getUserId());
                    // The cache key is the id on the returned user; a later item finds it when
                    // that id equals its own user id.
                    users.put(user.getId(), user);
                }
                // Owner details are copied onto each item so a view can show them without another
                // lookup.
                item.setOwnerName(user.getFullName());
                item.setOwnerProfileImageUrl(user.getProfilePhotoUrl());
            }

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
