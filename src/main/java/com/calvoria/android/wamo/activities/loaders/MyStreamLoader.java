/*
 * Fetches one page of the current user's MY_STREAM home stream. The base class does the loading,
 * the owner lookup and the paging; this class only fixes the stream type and declares a loader id.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;

import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

public class MyStreamLoader extends HomeStreamLoaderBase {
    public static final int loaderUID = 1504853167;

    public MyStreamLoader(Context context, IListService listService, IUserService userService, int page) {
        super(context, listService, userService, page, HomeActivity.StreamType.MY_STREAM);
    }
}
