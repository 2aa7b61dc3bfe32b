/*
 * Browser screen built on BrowseWebActivity that offers two ways to take an image from a web page.
 * The camera button runs JavaScript that hands the page HTML to an HtmlGetter bridge named
 * "HtmlViewer"; the bridge notifies this observer, which stores the HTML in WamoApplication.html
 * and opens GrabFromWebImageActivity. When that activity reports NO_IMAGES_AVAILABLE, the camera
 * button is swapped for a grab button that screenshots the browser view, scales it and opens
 * NewItemActivity with the JPEG bytes. Both paths attach the challenge, the current URL and the
 * cleaned page title to the intent.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.helpers.HtmlGetter;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.enums.CustomIntentResult;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.helpers.StringHelper;

import java.io.ByteArrayOutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class GrabFromWebActivity extends BrowseWebActivity implements Observer {

    @InjectView(R.id.browserViewBorder)
    private RelativeLayout browserViewBorder;
    @InjectView(R.id.camera)
    private ImageButton cameraButton;
    @InjectView(R.id.grabButton)
    private Button grabButton;
    @InjectView(R.id.overlay)
    private LinearLayout overlay;

    @InjectResource(R.string.grab_from_web)
    private String overlayTitle;
    @InjectResource(R.string.grab_from_web_description)
    private String overlayDescription;

    /**
     * Taken from the launching intent and may be null, in which case getUrlFromIntent falls back
     * to the inherited lookup.
     */
    private Challenge challenge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewHelper.setPageName(pageNameText, R.string.grab_from_web);
        pageNameText.setVisibility(View.VISIBLE);

        configureCameraButton();
        challenge = (Challenge) getIntent().getSerializableExtra("challenge");

        configureJavascripInterface();
        grabButton.setOnClickListener(grabScreenShot());
        // The first callable reports whether this help overlay was shown before; the second
        // records that it has been.
        activityHelper.hookUpHelpOverLay(overlay, overlayTitle, overlayDescription, checkIfHelpHasEverBeenShown(), recordThatHelpHasBeenShwon());
    }

    @NonNull
    private Callable<Void> recordThatHelpHasBeenShwon() {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                WamoApplication.instance().setGrabFromWebOverlayShown(true);
                return null;
            }
        };
    }

    @NonNull
    private Callable<Boolean> checkIfHelpHasEverBeenShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return WamoApplication.instance().isGrabFromWebOverlayShown();
            }
        };
    }

    /**
     * The challenge URL wins unless it is null or empty, in which case the superclass's URL is
     * used.
     */
    @Override
    protected String getUrlFromIntent() {
        String url = null;
        if(challenge != null) {
            url = challenge.getUrl();
        }
        if(url == null || url.length() == 0) {
            url = super.getUrlFromIntent();
        }
        return url;
    }

    /**
     * Sizes the border as a square whose side is the shorter screen dimension, for example 720 on
     * a 720x1280 screen.
     */
    private void configureBrowserBorder() {
        ViewGroup.LayoutParams layoutParams = browserViewBorder.getLayoutParams();
        int minScreenDimension = viewHelper.getMinScreenDimension();
        layoutParams.width = minScreenDimension;
        layoutParams.height = minScreenDimension;
        browserViewBorder.setBackgroundResource(R.drawable.border_solid_grey);
        browserViewBorder.setLayoutParams(layoutParams);
    }
    private void launchGrabFromWebImage() {

        WamoApplication.instance().trackEvent("Grab From Web", "Button Tapped", "Grab it");
        Intent intent = new Intent(getBaseContext(), GrabFromWebImageActivity.class);

        populateIntent(intent);

        this.startActivityForResult(intent, RequestCodes.PROVIDE_CROPPED_PICTURE);
    }

    private void populateIntent(Intent intent) {
        intent.putExtra("challenge", challenge);
        intent.putExtra("web_address", browserView.getUrl());
        // The page title is passed through StringHelper.getStringWithoutUTF16Chars before it goes
        // into the extra.
        String cleanTitle = StringHelper.getStringWithoutUTF16Chars(browserView.getTitle());
        intent.putExtra("item_title", cleanTitle);
    }

    private void configureJavascripInterface() {
        HtmlGetter htmlGetter = new HtmlGetter();
        htmlGetter.addObserver(this);
        // The bridge name must match the window.HtmlViewer call in configureCameraButton.
        browserView.addJavascriptInterface(htmlGetter, "HtmlViewer");
    }

    @NonNull
    private View.OnClickListener grabScreenShot() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WamoApplication.instance().trackEvent("Grab From Web", "Button Tapped", "Grab it");
                final Intent intent = new Intent(getBaseContext(), NewItemActivity.class);
                launchNewItem(intent, getScreenShotImage());
            }
        };
    }

    @NonNull
    private ByteArrayOutputStream getScreenShotImage() {
        ByteArrayOutputStream itemImageOutputStream = new ByteArrayOutputStream();
        // The drawing cache supplies a bitmap of the view's current content; the scaled copy is
        // made before the cache is disabled and the cached bitmap recycled.
        browserView.setDrawingCacheEnabled(true);
        browserView.buildDrawingCache(false);
        Bitmap viewAreaBitmap = browserView.getDrawingCache();
        final Bitmap scaledBitmap = getScaledBitmap(viewAreaBitmap);
        browserView.setDrawingCacheEnabled(false);
        viewAreaBitmap.recycle();

        compressBitmapToOutputStream(scaledBitmap, itemImageOutputStream);

        scaledBitmap.recycle();
        return itemImageOutputStream;
    }

    private void compressBitmapToOutputStream(Bitmap scaledBitmap, ByteArrayOutputStream itemImageOutputStream) {
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, viewHelper.getDefaultImageQuality(), itemImageOutputStream);
    }

    private Bitmap getScaledBitmap(Bitmap viewAreaBitmap) {
        // Scales to maxImageWidth by maxImageHeight without keeping the aspect ratio, with
        // filtering off.
        return Bitmap.createScaledBitmap(viewAreaBitmap, maxImageWidth, maxImageHeight, false);
    }

    private void launchNewItem(Intent intent, ByteArrayOutputStream itemImageOutputStream) {
        byte[] imageByteArray = itemImageOutputStream.toByteArray();

        populateIntent(intent);

        intent.putExtra("cropped_image", imageByteArray);
        startActivity(intent);
    }

    @Override
    public void update(Observable observable, Object o) {
        // The bridge's HTML is read here and then handed to the UI thread before the next activity
        // is started.
        HtmlGetter htmlGetter = (HtmlGetter)observable;
        final String html = htmlGetter.html;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The HTML travels in a static field of WamoApplication rather than as an intent
                // extra.
                WamoApplication.html = html;
                launchGrabFromWebImage();

            }
        });
    }

    private void configureCameraButton() {
        cameraButton.setVisibility(View.VISIBLE);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A javascript: URL runs the script in the loaded page, passing the root element's
                // inner HTML to the bridge's extractImgTags method.
                browserView.loadUrl("javascript:window.HtmlViewer.extractImgTags(document.getElementsByTagName('html')[0].innerHTML);");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the browser history first and leaves the screen only when there is no
        // history left.
        if(browserView.canGoBack()) {
            browserView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only NO_IMAGES_AVAILABLE is handled; any other result, RESULT_OK included, leaves the
        // screen unchanged.
        switch (resultCode) {
            case CustomIntentResult.NO_IMAGES_AVAILABLE:
                grabButton.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.GONE);

                configureBrowserBorder();
                break;
            default:
                break;
        }
    }
}
