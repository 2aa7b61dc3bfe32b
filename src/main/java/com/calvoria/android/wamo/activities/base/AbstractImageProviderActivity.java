/*
 * Base for screens that show item images and need no signed-in user. It reads a maximum image size
 * from the launching intent and falls back to a square default size from resources.
 */
package com.calvoria.android.wamo.activities.base;

import android.os.Bundle;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;

import roboguice.inject.InjectResource;

public abstract class AbstractImageProviderActivity extends BaseActivity {
    @Inject
    public AbstractImageProviderActivity() {
        // Set in the constructor so the flag is already false when BaseActivity's onCreate and
        // onResume check it.
        loggedInUserRequired = false;
    }

    @InjectResource(R.integer.itemSquareImageSize) protected int defaultItemImageSize;

    protected int maxImageWidth;
    protected int maxImageHeight;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be Integers, or neither is used: if only max_width is supplied, width
        // and height both fall back to defaultItemImageSize.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("max_width") instanceof Integer && getIntent().getExtras().get("max_height") instanceof Integer) {
            maxImageWidth = (Integer) getIntent().getExtras().get("max_width");
            maxImageHeight = (Integer) getIntent().getExtras().get("max_height");
        } else {
            maxImageWidth = maxImageHeight = defaultItemImageSize;
        }
    }
}
