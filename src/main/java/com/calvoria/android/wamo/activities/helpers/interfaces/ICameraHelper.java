package com.calvoria.android.wamo.activities.helpers.interfaces;

import android.hardware.Camera;

import com.calvoria.android.wamo.services.exceptions.CameraUnreachableException;

/**
 * Provides support for camera operations
 */
public interface ICameraHelper {
    /**
     * Initializes the {@link Camera} object
     *
     * @return The configured Camera object
     */
    Camera getCamera() throws CameraUnreachableException;

    /**
     * Chooses a preview size from those in parameters that suits the given width and height.
     */
    Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters);

    /**
     * Chooses a picture size from those in parameters that suits the given width and height.
     */
    Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters);
}
