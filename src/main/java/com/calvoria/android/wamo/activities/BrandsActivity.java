package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;

import roboguice.inject.InjectView;

public class BrandsActivity extends BaseActivity {
    @InjectView(R.id.buttonBrandsDone)
    private Button continueButton;

    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the activity's UI, using
     * findViewById(int) to programmatically interact with widgets in the UI,
     * calling managedQuery(android.net.Uri, String[], String, String[], String)
     * to retrieve cursors for data being displayed, etc.
     * <p/>
     * <p>You can call finish() from within this function, in
     * which case onDestroy() will be immediately called after onCreate() without
     * any of the rest of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).
     *                           <b>Note: Otherwise it is null.</b>
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_brands);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is set only on this button. Leaving with the back key finishes the
                // screen without marking the brands screen as shown.
                WamoApplication.instance().setBrandsScreenShown(true);
                finish();
            }
        });
    }
}
