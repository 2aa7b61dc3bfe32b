/*
 * Loader for the items of an emotion list with no logic of its own. The constructor passes every
 * argument unchanged to the base class, which does the fetch, so it behaves the same as the other
 * subclass, OwnEmotionListLoader.
 */
package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;

import com.calvoria.android.wamo.enums.EmotionListType;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.IListService;

/**
 * Loads the items of an emotion list
 */
public class OtherEmotionListLoader extends EmotionListLoaderBase {

    public OtherEmotionListLoader(Context context, IListService listService, int emotionOwnerId, Rating rating, EmotionListType emotionListType, int page) {
        super(context, listService, emotionOwnerId, rating, emotionListType, page);
    }
}
