/*
 * Picks camera preview and picture sizes from the parameters' supported lists and opens the
 * default camera, wrapping any failure in CameraUnreachableException. Preview selection looks for
 * the largest size that fits inside the requested bounds, and picture selection looks for the
 * smallest size that covers them. Each falls back to an extreme of the list when no size
 * qualifies.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.google.inject.Inject;
import com.calvoria.android.wamo.activities.helpers.interfaces.ICameraHelper;
import com.calvoria.android.wamo.services.exceptions.CameraUnreachableException;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class CameraHelper implements ICameraHelper {

    @Inject
    public CameraHelper() {
    }

    @Override
    public Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Size bestSize = null;
        Size defaultSize = parameters.getSupportedPreviewSizes().get(0);
        for (Size s : parameters.getSupportedPreviewSizes()) {
            if (s.width <= width && s.height <= height) {
                if (bestSize == null) {
                    bestSize = s;
                } else {
                    // A candidate replaces the current best only if both sides are strictly
                    // larger, so a size that is wider but not taller never wins and the result can
                    // depend on list order.
                    if (bestSize.width < s.width && bestSize.height < s.height) {
                        bestSize = s;
                    }
                }
            }
            // Tracks the smallest size (both sides strictly smaller) as the fallback; for bounds
            // of 100x100 with sizes 640x480 and 320x240, nothing fits and 320x240 is returned.
            if (defaultSize.width > s.width && defaultSize.height > s.height) {
                defaultSize = s;
            }
        }
        return bestSize == null ? defaultSize : bestSize;
    }

    @Override
    public Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        Size bestSize = null;
        Size defaultSize = parameters.getSupportedPictureSizes().get(0);
        for (Size s : parameters.getSupportedPictureSizes()) {
            if (s.width >= width && s.height >= height) {
                if (bestSize == null) {
                    bestSize = s;
                } else {
                    // A candidate replaces the current best only if both sides are strictly
                    // smaller.
                    if (bestSize.width > s.width && bestSize.height > s.height) {
                        bestSize = s;
                    }
                }
            }
            // Tracks the largest listed size as the fallback when no size covers the request.
            if (defaultSize.width < s.width && defaultSize.height < s.height) {
                defaultSize = s;
            }
        }
        return bestSize == null ? defaultSize : bestSize;
    }

    @Override
    public Camera getCamera() throws CameraUnreachableException {
        Camera camera = null;
        try {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera; the exception
            // thrown here is caught just below and wrapped again.
            if (camera == null){
                throw new CameraUnreachableException("Unable to get the camera");
            }
        } catch (Exception e) {
            // Failures such as a camera already held by another client surface as exceptions from
            // Camera.open and are wrapped here.
            throw new CameraUnreachableException(e);
        }

        return camera;
    }
}
