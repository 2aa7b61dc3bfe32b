/*
 * Home screen that switches between two streams with flipper buttons over one ViewFlipper.
 * onCreate opens the brands screen if it has not been shown yet and tells the Appirater helper
 * about the launch. It then links the buttons to the flipper and clicks the first one, so the
 * screen opens on My Stream. Each resume requires a signed-in user and reports the return to the
 * foreground.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.helpers.Appirater;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.views.FlipperButton;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

public class HomeActivity extends BaseActivity {

    @InjectView(R.id.myStreamButton)
    private FlipperButton myStreamButton;

    @InjectView(R.id.wamoStreamButton)
    private FlipperButton wamoStreamButton;

    public enum StreamType {
        WAMO_STREAM,
        MY_STREAM
    }

    @InjectView(R.id.homeStreamFlipperContainer)
    private ViewFlipper homeStreamFlipperContainer;

    private Appirater appirater;

    @Inject
    protected IConnectivityHelper connectivityHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_home);

        // The helper gets the injected connectivity helper; it is created in onCreate because
        // onResume calls it on every return.
        appirater = new Appirater(this, connectivityHelper);

        if (!WamoApplication.instance().isBrandsScreenShown()) {
            viewHelper.startActivity(BrandsActivity.class);
        }



        appirater.appLaunched(true);

        List<FlipperButton> flipperButtons =
                Arrays.asList(myStreamButton, wamoStreamButton);

        viewHelper.hookUpFlipperButtons(homeStreamFlipperContainer, flipperButtons);

        // The click is what selects the first page; without it no button would start out active.
        flipperButtons.get(0).performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityHelper.requireSignedInUser(this);
        appirater.appEnteredForeground(true);
    }

    /**
     * Restarts this screen by finishing it and starting a new instance with the same intent.
     */
    private void reloadActivity() {
        finish();
        startActivity(getIntent());
    }
}
