/*
 * Shows one image full screen with a close button. The picture comes from a 'cropped_image' byte
 * array in the intent when present, which is the extra GalleryCroppingActivity returns. Otherwise
 * it comes from the intent's Item, either decoded from an embedded base64 image or loaded by URI
 * into the Drawee view. The item is read in onCreate, while the image is set on every onResume
 * inside a progress-bar task whose body posts the view work to the UI handler.
 */
package com.calvoria.android.wamo.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.GrabImage;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.utils.ImageUtil;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class FullScreenActivity extends BaseActivity {

    @InjectView(R.id.fullscreen_image) private SimpleDraweeView fullscreenImage;
    @InjectView(R.id.fullscreen_image_bitmap) private ImageView  fullscreenImageBitmap;
    @InjectView(R.id.closeButton) private Button closeButton;
    private Item item;

    @Inject
    public FullScreenActivity() {
        // Unlike the password screens, this screen keeps loggedInUserRequired set to true.
        loggedInUserRequired = true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = (Item) getIntent().getSerializableExtra("item");
        setContentView(R.layout.screen_full_image);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityHelper.startTaskWithProgressBar(this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Posting to the UI handler keeps the view updates on the main thread, whichever
                // thread runs this task, and the task returns right after posting.
                WamoApplication.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Bundle extras = getIntent().getExtras();

                        // Grab image from gallery and set.
                        byte[] imageCropped = extras.getByteArray("cropped_image");
                        // A cropped image takes priority; item is not read in this branch, so it
                        // need not be present when cropped bytes are passed.
                        if (null != imageCropped) {
                            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageCropped, 0, imageCropped.length);
                            fullscreenImageBitmap.setImageBitmap(imageBitmap);
                        } else {
                            // Set non cropped images.
                            if (GrabImage.isEmbededImage(item.getImageUrl())) {
                                // Embedded images are decoded to a bitmap for the plain ImageView,
                                // while URL images go to the Drawee view, so only one of the two
                                // views receives an image.
                                fullscreenImageBitmap.setImageBitmap(ImageUtil.loadFromBase64(item.getImageUrl()));
                            } else {
                                fullscreenImage.setImageURI(Uri.parse(item.getImageUrl()));
                            }
                        }

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                finish();
                            }
                        });
                    }
                });
                return null;
            }
        });

    }
}
