/*
 * Android screen that shows a live back-camera preview and returns a square JPEG of a captured
 * photo, or a gallery-cropped image, to the activity that started it. onResume calls
 * connectToCamera, which either asks for the CAMERA permission or opens the camera at once; a
 * granted permission reply takes the same connectCamera path. The surface callback and
 * preparePreview share the readyForPreview flag so the preview display is attached once per opened
 * camera, and adjustToSurfaceViewSize sets the camera parameters and restarts the preview. A
 * shutter tap autofocuses, takes the picture and processes it on a background executor before
 * posting the result to the UI thread. onPause stops and releases the camera and clears the flags
 * so the next resume starts over.
 */
package com.calvoria.android.wamo.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.AbstractImageProviderActivity;
import com.calvoria.android.wamo.activities.helpers.interfaces.ICameraHelper;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.services.exceptions.CameraUnreachableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class GrabFromCameraActivity extends AbstractImageProviderActivity {
    /**
     * Request code that onRequestPermissionsResult matches to pick out the reply to the camera
     * permission request.
     */
    private static final int REQUEST_CAMERA_ACCESS = 123;
    /**
     * Folder under external storage where a copy of each captured photo is written.
     */
    private static final String WAMO_IMAGES = "/WAMO_IMAGES";
    @InjectView(R.id.topBar)
    private ImageView topBar;
    @InjectView(R.id.bottomBar)
    private ImageView bottomBar;
    @InjectView(R.id.pageNameText)
    private TextView pageTitle;
    @InjectView(R.id.overlay)
    private LinearLayout overlay;
    @InjectView(R.id.cameraSurface)
    private SurfaceView cameraPreview;
    @InjectView(R.id.cameraButton)
    private ImageButton cameraButton;
    @InjectView(R.id.gridButton)
    private ImageButton gridButton;
    @InjectView(R.id.galleryButton)
    private ImageButton galleryButton;
    @InjectView(R.id.gridOverLay)
    private ImageView gridOverLay;
    @Inject
    private ICameraHelper cameraHelper;
    /**
     * Last size reported by surfaceChanged; it stays zero until the surface is measured, and
     * preparePreview checks for that before resizing.
     */
    private int surfaceViewWidth;
    private int surfaceViewHeight;
    @InjectResource(R.string.grab_from_camera_description)
    private String helpDescription;
    @InjectResource(R.string.grab_from_camera_help_title)
    private String helpTitle;

    /**
     * Stops onResume from calling connectToCamera a second time before the next onPause clears it.
     */
    private Boolean cameraRequested = false;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    /**
     * Set only after camera.startPreview succeeds; onPause stops the preview only when it is set.
     */
    private boolean inPreview = false;
    /**
     * True once setPreviewDisplay has succeeded for the current camera, so whichever of
     * surfaceCreated, surfaceChanged or preparePreview runs first attaches the display and the
     * others skip it.
     */
    private boolean readyForPreview = false;
    /**
     * Serializes adjustToSurfaceViewSize, which both the surface callback and preparePreview call.
     */
    private final Object surfaceAdjustmentLock = new Object();
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // The surface can be created before the camera is opened; with camera still null,
                // preparePreview or surfaceChanged attaches the display later.
                if (camera != null) {
                    camera.setPreviewDisplay(previewHolder);
                    readyForPreview = true;
                }
            }
            catch (Throwable t) {
                Log.e("PreviewDemo-callback", "Exception in setPreviewDisplay()", t);
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Stored so that preparePreview can size the views when the camera opens after the
            // surface has already been measured.
            surfaceViewWidth = width;
            surfaceViewHeight = height;
            adjustToSurfaceViewSize(width, height);

            // Attaches the display if the camera appeared after surfaceCreated; unlike
            // preparePreview, this path does not start the preview itself.
            if(camera != null && !readyForPreview) {
                try {
                    camera.setPreviewDisplay(previewHolder);
                    readyForPreview = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    viewHelper.handleException(new CameraUnreachableException(e));
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder pholder) {
        }
    };

    /**
     * Decoding, cropping and saving run on the application's multi-thread executor rather than in
     * the camera callback.
     */
    private final Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    onPictureTake(data, camera);
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_grab_from_camera);
        viewHelper.setPageName(pageTitle, R.string.take_a_picture);

        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state doubles as the grid's visibility flag.
                gridButton.setSelected(!gridButton.isSelected());
                gridOverLay.setVisibility(gridButton.isSelected() ? View.VISIBLE : View.GONE);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture is taken only after the focus pass ends, or at once when the camera
                // does not support auto focus.
                triggerAutoFocus(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        camera.takePicture(null, null, photoCallback);
                        return null;
                    }
                });
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery path gets the same maximum size as camera shots; its result returns
                // through onActivityResult.
                Intent intent = new Intent(getBaseContext(), GalleryCroppingActivity.class);
                intent.putExtra("max_width", maxImageWidth);
                intent.putExtra("max_height", maxImageHeight);
                startActivityForResult(intent, RequestCodes.PROVIDE_CROPPED_PICTURE);
            }
        });
        // The holder is registered here so surface callbacks can arrive before onResume opens the
        // camera.
        configurePreviewHolder();

        // The first callable reports whether the help overlay has been shown before; the second
        // records that it has.
        activityHelper.hookUpHelpOverLay(overlay, helpTitle, helpDescription, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WamoApplication.instance().isCameraOverlayShown();
            }
        }, new Callable<Void>() {
            @Override
            public Void call() {
                WamoApplication.instance().setCameraOverlayShown(true);
                return null;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read because the request asks for the CAMERA permission alone;
        // an empty result array is ignored.
        if(requestCode == REQUEST_CAMERA_ACCESS && grantResults.length > 0) {
            switch(grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    connectCamera();
                    break;
                case PackageManager.PERMISSION_DENIED:
                    //User denied access to the camera
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        //Never asks again
                        Toast.makeText(this, "To enable Wamo to use your camera please go to the phone settings, select Apps, select Wamo, select Permissions and grant permission to use the camera.", Toast.LENGTH_SHORT).show();
                    }
                    // The screen closes on denial; the settings hint is shown only when the system
                    // will no longer display the permission prompt.
                    finish();
                    break;
            }
        }
    }

    private int getCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    }

    private Boolean hasPermissionToUseCamera() {
        return getCameraPermission() == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the permission is missing, the camera is opened later from onRequestPermissionsResult.
     */
    private void connectToCamera() {
        if(hasPermissionToUseCamera()) {
            connectCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_ACCESS);
        }
    }

    /**
     * Any exception while opening or preparing is reported and closes the screen; a null camera
     * leaves the screen open without a preview.
     */
    private void connectCamera() {
        try {
            camera = cameraHelper.getCamera();
            if(camera != null) {
                preparePreview();
            }
        } catch (Exception e) {
            viewHelper.handleException(e);
            finish();
        }
    }

    private void configurePreviewHolder() {
        if (previewHolder == null) {
            previewHolder = cameraPreview.getHolder();
            previewHolder.addCallback(surfaceCallback);
            // Push buffers is the surface type camera previews used on older API levels; newer
            // levels ignore this setting.
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!cameraRequested) {
            connectToCamera();
        }
        cameraRequested = true;
    }

    private void preparePreview() {
        // Resizes only when surfaceChanged has already reported a size; otherwise surfaceChanged
        // does it when the surface is measured.
        if(surfaceViewWidth > 0 && surfaceViewHeight > 0) {
            adjustToSurfaceViewSize(surfaceViewWidth, surfaceViewHeight);
        }
        // If readyForPreview was already true, the adjustToSurfaceViewSize call above has started
        // the preview, so this block is skipped.
        if(camera != null && !readyForPreview) {
            try {
                camera.setPreviewDisplay(previewHolder);
                readyForPreview = true;
                startPreview();
            }
            catch (IOException e) {
                e.printStackTrace();
                viewHelper.handleException(new CameraUnreachableException(e));
            }
        }
    }

    private void startPreview() {
        try {
            camera.startPreview();
            // An initial focus pass with no follow-up action.
            triggerAutoFocus(null);
            inPreview = true;
        } catch (Exception e) {
            viewHelper.handleException(new CameraUnreachableException());
        }
    }

    /**
     * Runs onFinished after the autofocus callback when the camera supports auto focus mode,
     * otherwise right away; a null onFinished means focus only. Exceptions from onFinished go to
     * viewHelper.handleException.
     */
    private void triggerAutoFocus(final Callable<Void> onFinished) {
        Camera.Parameters parameters = camera.getParameters();
        if(parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        } catch (Exception e) {
                            viewHelper.handleException(e);
                        }
                    }
                }
            });
        } else {
            if(onFinished != null) {
                try {
                    onFinished.call();
                } catch (Exception e) {
                    viewHelper.handleException(e);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause, and onResume opens a new one.
        if (inPreview && camera != null) {
            camera.stopPreview();
        }
        releaseCamera();
        inPreview = false;
        // The next camera needs the preview display set again when the screen resumes.
        readyForPreview = false;
        cameraRequested = false;
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames a square whose side is the surface width between equal top and bottom bars, then
     * stops the preview, sets auto focus and auto flash when supported, chooses the orientation
     * and the preview and picture sizes, and sizes the preview view. The bars are hidden during
     * the change and shown again only when a camera is present.
     */
    private void adjustToSurfaceViewSize(int width, int height) {
        synchronized (surfaceAdjustmentLock) {
            ViewGroup.LayoutParams topbarLayoutParams = topBar.getLayoutParams();
            topbarLayoutParams.width = width;

            // For example, a 720x1280 surface gives bars of 720x280, since (1280 - 720) / 2 = 280.
            topbarLayoutParams.height = Math.round((float) (height - width) / 2);
            topBar.setLayoutParams(topbarLayoutParams);
            topBar.setVisibility(View.GONE);

            ViewGroup.LayoutParams bottombarLayoutParams = bottomBar.getLayoutParams();
            bottombarLayoutParams.width = width;

            bottombarLayoutParams.height = Math.round((float) (height - width) / 2); //Each bar takes half of the space left beside a square of the surface width
            bottomBar.setLayoutParams(bottombarLayoutParams);
            bottomBar.setVisibility(View.GONE);

            if(camera != null) {
                camera.stopPreview();

                Camera.Parameters parameters = camera.getParameters();
                if(parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                if(parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }

                // Display orientation in degrees for each screen rotation, for example natural
                // orientation (ROTATION_0) gives 90; the initial 90 applies if no case matches.
                int rotation = 90;
                Display display = getWindowManager().getDefaultDisplay();

                switch(display.getRotation()) {
                    case Surface.ROTATION_0:
                        rotation = 90;
                        break;
                    case Surface.ROTATION_90:
                        rotation = 0;
                        break;
                    case Surface.ROTATION_180:
                        rotation = 270;
                        break;
                    case Surface.ROTATION_270:
                        rotation = 180;
                        break;
                }

                // At 90 or 270 degrees the camera's width runs along the screen height, so the
                // arguments are swapped: a 720x1280 portrait surface asks for a 1280x720 preview.
                Camera.Size previewSize = cameraHelper.getBestPreviewSize(rotation % 180 == 0 ? width : height, rotation % 180 != 0 ? width : height, parameters);
                Camera.Size pictureSize = cameraHelper.getBestPictureSize(maxImageWidth, maxImageHeight, parameters);

                ViewGroup.LayoutParams layoutParams = cameraPreview.getLayoutParams();
                // Swaps the preview size back to screen orientation for the view, so a 1280x720
                // preview at 90 degrees gives a 720x1280 view.
                layoutParams.width = rotation % 180 == 0 ? previewSize.width : previewSize.height;
                layoutParams.height = rotation % 180 == 0 ? previewSize.height : previewSize.width;

                cameraPreview.setLayoutParams(layoutParams);

                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setJpegQuality(viewHelper.getDefaultImageQuality());
                if(previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
                if(pictureSize != null) {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                }
                camera.setParameters(parameters);
                camera.setDisplayOrientation(rotation);
                // Restarts only when the display is attached; otherwise preparePreview or the
                // surface callback will attach it first.
                if(readyForPreview) {
                    startPreview();
                }

                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Two lowercase hex digits per byte, with a 0 prefix below 16; for example, {10, -1} gives
     * "0aff", since 10 is "a" padded to "0a" and -1 & 255 = 255 is "ff".
     */
    private static String byteArrayToHexString(byte[] b) {
        StringBuilder result = new StringBuilder();
        for (byte aB : b) {
            int value = (aB & 255);
            if (value < 16) {
                result.append("0");
            }
            result.append(Integer.toHexString(value));
        }
        return result.toString();
    }

    /**
     * Runs on the executor thread. It decodes the JPEG, takes a horizontally centered square whose
     * side is the shorter dimension, rotates it 90 degrees, scales it to maxImageWidth by
     * maxImageHeight, saves a copy and returns the compressed bytes as "cropped_image".
     */
    private void onPictureTake(byte[] data, Camera camera) {
        File imageFileFolder = new File(Environment.getExternalStorageDirectory(), WAMO_IMAGES);
        imageFileFolder.mkdirs();

        String digestString = "";
        try {
            // The file name is the MD5 hex of the raw capture bytes, so identical data maps to the
            // same file name.
            digestString = byteArrayToHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, viewHelper.getDefaultBitmapOptions());
        int minDimension;
        if (bmp.getWidth() <= bmp.getHeight()) {
            minDimension = bmp.getWidth();
        } else {
            minDimension = bmp.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        // The x offset centers the square: a 1600x1200 bitmap gives a side of 1200 and x = (1600 -
        // 1200) / 2 = 200.
        Bitmap croppedToSquareAndRotatedBitmap = Bitmap.createBitmap(bmp, Math.round((bmp.getWidth() - minDimension) / 2), 0, minDimension, minDimension, matrix, false);
        Bitmap croppedScaledBitmap = Bitmap.createScaledBitmap(croppedToSquareAndRotatedBitmap, maxImageWidth, maxImageHeight, false);
        ByteArrayOutputStream itemImageOutputStream = new ByteArrayOutputStream();

        // The returned bytes use the default quality; the copy saved to disk below uses quality
        // 100.
        croppedScaledBitmap.compress(Bitmap.CompressFormat.JPEG, viewHelper.getDefaultImageQuality(), itemImageOutputStream);

        File file = new File(imageFileFolder, digestString + ".jpg");

        try {
            // createNewFile returns false when the file already exists, so an existing file is
            // left as it is.
            if (file.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    croppedScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        bmp.recycle();
        croppedScaledBitmap.recycle();

        final Intent intent = new Intent().putExtra("cropped_image", itemImageOutputStream.toByteArray());
        // Posted to the UI handler because this method runs on the executor thread while setResult
        // and finish belong to the activity's main thread.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cropped gallery image is passed on to this screen's caller unchanged.
        if (resultCode == RESULT_OK && (requestCode == RequestCodes.PROVIDE_CROPPED_PICTURE)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
