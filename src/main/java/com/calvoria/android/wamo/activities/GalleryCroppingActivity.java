/*
 * Opens the system content picker for an image, shrinks the chosen picture to fit the inherited
 * maximum image width and height, and returns it as JPEG bytes to the caller under the
 * 'cropped_image' extra. onCreate opens the picker only on a fresh start. onActivityResult passes
 * the chosen URI to getScaledBitmap, which decodes, scales and writes the image to a temp file.
 * returnSelectedImage then reads that file back into memory, deletes it and sets the result before
 * finishing. A failure while loading shows a message and reopens the picker, and a cancelled
 * picker closes this screen.
 */
package com.calvoria.android.wamo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.AbstractImageProviderActivity;
import com.calvoria.android.wamo.enums.RequestCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Provides integration with the device gallery app to get a user's photos into WAMO
 */
public class GalleryCroppingActivity extends AbstractImageProviderActivity
{

    @InjectResource(R.string.image_could_not_be_loaded) private String imagecouldNotBeLoaded;

    @InjectView(R.id.pageNameText) private TextView pageTitle;

    @InjectView(R.id.navigationBack) private ImageButton navigationBack;
    /**
     * True while a picker request is outstanding, so the picker is not opened a second time;
     * cleared as soon as a result arrives.
     */
    private AtomicBoolean isRequestPending = new AtomicBoolean(false);

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_gallery_cropping);

        viewHelper.setPageName(pageTitle, R.string.crop_picture);
        navigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        navigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // A recreated screen (e.g. after rotation) still waits for the picker it opened before.
        if (savedInstanceState == null) {
            requestPictureFromUser();
        }
    }

    private void requestPictureFromUser()
    {
        // only if required
        if (isRequestPending.compareAndSet(false, true))
        {
            // create intent
            Intent intent = new Intent();

            // set type
            intent.setType("image/*");

            // set action
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // start the activity
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), RequestCodes.SELECT_PICTURE);
        }
    }

    /**
     * Reads the temp file into memory and deletes it, then finishes with RESULT_OK and the bytes,
     * or with RESULT_CANCELED and an empty intent if opening or reading threw.
     */
    private void returnSelectedImage(String image) {
        byte[] bytes = null;
        try {
            File imgFile = new File(image);
            FileInputStream fis = new FileInputStream(imgFile);
            // The buffer is sized from available(), which for a local file is the number of bytes
            // remaining, and the loop reads until the end of the stream.
            bytes = new byte[fis.available()];
            while (fis.read(bytes) != -1) {}
            fis.close();
            // The temp file was only a carrier for these bytes.
            imgFile.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent();
        if (bytes == null) {
            setResult(RESULT_CANCELED, resultIntent);
        } else {

            resultIntent.putExtra("cropped_image", bytes);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Returns the absolute path of a temp file holding the scaled JPEG, or null when opening the
     * URI or writing the file throws, after logging the error and showing a toast. The input and
     * output streams are closed and the decoded bitmap is recycled in the finally block, after its
     * pixels have already been written.
     */
    private String getScaledBitmap(Context mContext, Uri imageUri) {
        InputStream inputOne = null;
        OutputStream oStream = null;
        String fileName = null;
        Bitmap bm = null;
        try {
            //Open an inputstream to the image with the content resolver
            inputOne = mContext.getContentResolver().openInputStream(
                            imageUri);
            bm = scaleBitmapFromFile(inputOne);
            //Save the bitmap
            File dir_image = File.createTempFile("tempWAMOImage", "bmp");
            oStream = new FileOutputStream(dir_image);
            saveBitmapToFile(bm, oStream);

            fileName = dir_image.getAbsolutePath();
        } catch (FileNotFoundException e) {
            handleException(mContext, e, "Problem finding the image");
        } catch (IOException e) {
            handleException(mContext, e, "Problem writing the image");
        }  finally {
            // clean up
            if (inputOne != null) {
                try {
                    inputOne.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (oStream != null) {
                try {
                    oStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (bm != null) {
                bm.recycle();
            }
        }

        return fileName;
    }

    private void handleException(final Context context, final Throwable ex, final String errMessage)
    {
        Log.e(getClass().getCanonicalName(), errMessage, ex);

        final Toast toast = Toast.makeText(context, "Problem getting the image from the Gallery.", Toast.LENGTH_SHORT);
        toast.show();
    }

    private Integer optimisedSampleSize(InputStream inputOne) {
        Integer sampleSize;
        try {
            // Streams reporting more than 500000 bytes available are decoded at half width and
            // height, so a 4000x3000 picture decodes as 2000x1500, a quarter of the pixels. If
            // available() throws, the image is decoded at full size.
            sampleSize =  inputOne.available() > 500000L ? 2 : 1;
        } catch (IOException e) {
            sampleSize = 1;
        }
        return  sampleSize;
    }

    private Integer scale_smaller_edge(Integer longer_edge, Integer shorter_edge) {
     // Keeps the aspect ratio when the longer edge becomes maxImageWidth. With a maxImageWidth of
     // 800, a 2000x1500 bitmap gives 800*1500/2000 = 600; integer division drops any fraction.
     return maxImageWidth * shorter_edge / longer_edge;
    }

    private Boolean is_landscape(Bitmap bm) {
        return bm.getWidth() > bm.getHeight();
    }

    private Integer longer_edge(Bitmap bm) {
        return Math.max(bm.getWidth(), bm.getHeight());
    }

    private Integer shorter_edge(Bitmap bm) {
        return Math.min(bm.getWidth(), bm.getHeight());
    }

    /**
     * Landscape images get width maxImageWidth and a scaled height; portrait and square images get
     * a scaled width and height maxImageHeight. With a maxImageWidth of 800, 2000x1500 becomes
     * 800x600, and 1500x2000 becomes 600 wide by maxImageHeight tall.
     */
    private Integer default_height(Bitmap bm) {
       return is_landscape(bm)
                ? scale_smaller_edge(longer_edge(bm), shorter_edge(bm))
                : maxImageHeight;
    }

    private Integer default_width(Bitmap bm) {
        return !is_landscape(bm)
                ? scale_smaller_edge(longer_edge(bm), shorter_edge(bm))
                : maxImageWidth;
    }

    @NonNull
    private Bitmap scaleBitmapFromFile(InputStream inputOne) {
        BitmapFactory.Options bitmapOptions = viewHelper.getDefaultBitmapOptions();
        // The sample size is read from the stream before decodeStream consumes it.
        bitmapOptions.inSampleSize = optimisedSampleSize(inputOne);
        Bitmap bm = BitmapFactory.decodeStream(inputOne, null, bitmapOptions);
        // The output size depends only on the decoded bitmap's edge ratio, so the sample size
        // changes decoding memory and detail, not the final dimensions.
        return Bitmap.createScaledBitmap(bm, default_width(bm), default_height(bm), false);
    }

    private void saveBitmapToFile(Bitmap bm, OutputStream oStream) {
        // Written as JPEG at the view helper's default quality.
        bm.compress(Bitmap.CompressFormat.JPEG, viewHelper.getDefaultImageQuality(), oStream);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Cleared first so that requestPictureFromUser can reopen the picker from the failure
        // branch below.
        isRequestPending.set(false);
        // Result codes other than OK and CANCELED are ignored, which leaves this screen open.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == RequestCodes.SELECT_PICTURE)
            {
                // grab the image data, scaled to fit the maximum image size
                final Uri selectedImageUri = data.getData();
                try
                {
                    // For IO failures getScaledBitmap returns null instead of throwing; new
                    // File(null) in returnSelectedImage then throws NullPointerException, which
                    // lands in this catch, shows the message and reopens the picker.
                    final String selectedImagePath = getScaledBitmap(getBaseContext(), selectedImageUri);
                    returnSelectedImage(selectedImagePath);
                } catch (Throwable ex)
                {
                    // this could occur if the selected image can't be found or decoded
                    Log.e(getClass().getCanonicalName(), "Problem getting image from gallery", ex);
                    viewHelper.showMessage(imagecouldNotBeLoaded, true);

                    // try again
                    requestPictureFromUser();
                }
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // back button pressed
            finish();
        }
    }
}
