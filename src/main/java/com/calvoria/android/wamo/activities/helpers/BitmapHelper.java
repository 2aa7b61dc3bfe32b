/*
 * Shrinks bitmaps so that neither side exceeds a maximum size while keeping the aspect ratio, and
 * re-encodes image byte arrays as JPEG at quality 90.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calvoria.android.wamo.R;

import java.io.ByteArrayOutputStream;

import roboguice.inject.InjectResource;

public class BitmapHelper {
    /**
     * One static value shared by every call, starting at 800.
     */
    @InjectResource(R.integer.itemSquareImageSize)
    static float maxSize = 800.0f;

    public static Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        final float widthScale = maxSize / width;
        final float heightScale = maxSize / height;
        float minScale = widthScale < heightScale ? widthScale : heightScale;
        // Capping at 1 means images are only ever shrunk: 1600x1200 gives scales 0.5 and 0.667, so
        // 0.5 and an 800x600 result, while 400x300 keeps scale 1.
        minScale = Math.min(1.0f, minScale);

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(minScale, minScale);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
    }

    public static byte[] resizeImageInByteArray(byte[] imageByteArray) {
        Bitmap original = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        Bitmap resized = getResizedBitmap(original);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 90, blob);
        // Both bitmaps are recycled once the JPEG bytes are written, so neither may be used
        // afterwards; the caller's array is not modified and a new one is returned.
        resized.recycle();

        imageByteArray = blob.toByteArray();
        original.recycle();
        return imageByteArray;
    }
}
