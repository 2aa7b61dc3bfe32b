/*
 * Loader for one page of the home stream that only fixes the stream type to WAMO_STREAM and leaves
 * the loading to HomeStreamLoaderBase.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;

import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

/**
 * Loads the WAMO stream.
 */
public class WamoStreamLoader extends HomeStreamLoaderBase {
	public static final int loaderUID = 1504853967;
	
    /**
     * Callers pass only the services and the page number; the stream type is supplied here.
     */
    public WamoStreamLoader(Context context, IListService listService, IUserService userService, int pageNumber) {
        super(context, listService, userService, pageNumber, HomeActivity.StreamType.WAMO_STREAM);
    }
}
