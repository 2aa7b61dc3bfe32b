/*
 * Shows a two-column grid of candidate images held as URLs, which are either embedded base64 data
 * or remote addresses. Embedded ones are decoded into plain ImageViews tagged EMBEDDED; remote
 * ones load through Fresco into a SimpleDraweeView inside a LinearLayout tagged DOWNLOADED. Images
 * that fail to decode, fail to load, or are below GrabImage's size thresholds are reported to the
 * ListViewController through removeItemWithUrl. draweeControllers maps each Fresco controller id
 * to its URL so a load failure can be traced back to the image. getDownloadedImage turns a shown
 * cell back into image bytes.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.ListViewController;
import com.calvoria.android.wamo.activities.helpers.FrescoHelper;
import com.calvoria.android.wamo.entities.GrabImage;
import com.calvoria.android.wamo.enums.GrabImageType;
import com.calvoria.android.wamo.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GrabImageAdapter extends BaseAdapter {

    private ArrayList<GrabImage> grabImageList = new ArrayList<GrabImage>();
    private final Context mContext;
    public ListViewController listViewController;

    /**
     * Filled on every drawee bind and emptied only by setImageList, so it grows with each bind
     * until the list is replaced.
     */
    private HashMap<String, String> draweeControllers = new HashMap<String, String>();

    public GrabImageAdapter(ListViewController listViewController) {
        // The controller must itself be a Context, such as an Activity; any other implementation
        // fails this cast.
        this.mContext = (Context) listViewController;
        this.listViewController = listViewController;
    }

    @Override
    public synchronized int getCount() {
        return grabImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Keeps the caller's list object itself and drops every controller-to-URL mapping from the old
     * list.
     */
    public synchronized void setImageList(ArrayList<GrabImage> grabImageList) {
        this.grabImageList = grabImageList;
        draweeControllers.clear();
    }

    /**
     * Returns the index of the first image whose URL equals the argument, or -1; indexOf scans the
     * list again from the start to find that position.
     */
    public int imageWithUri(String url) {
        for (GrabImage image : this.grabImageList) {
            if (image.getUrl().equals(url)) return this.grabImageList.indexOf(image);
        }

        return -1;
    }

    private void safeRemove(String url) {
        listViewController.removeItemWithUrl(url);

    }

    private ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFailure(String id, Throwable throwable) {

            // Maps the failed controller's id back to its URL; an id not in the map passes null to
            // removeItemWithUrl.
            safeRemove(draweeControllers.get(id));
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end of the list returns convertView unchanged, which may be null.
        if (position < grabImageList.size()) {
            GrabImage image = grabImageList.get(position);
            String imgUri = image.getUrl();
            if (GrabImage.isEmbededImage(imgUri)) {
                convertView = getBitmapView(convertView, imgUri);
            } else {
                convertView = getSimpleDraweeView(convertView, imgUri);

            }
        }
        return convertView;
    }

    private void configureImageContainer(View v) {

        // Width and height are both the cell width, so every cell is square.
        v.setLayoutParams(new AbsListView.LayoutParams(getCellWidth(), getCellWidth()));
    }

    @NonNull
    private View getSimpleDraweeView(View convertView, String imgUri) {

        LinearLayout wrapperLayout;
        SimpleDraweeView imgView;

        // Reuses convertView only if its tag is DOWNLOADED, in which case child 0 is the drawee
        // built in the else branch.
        if (isAlreadyDraweeView(convertView)) {
            wrapperLayout = ((LinearLayout) convertView);
            imgView = (SimpleDraweeView) wrapperLayout.getChildAt(0);
        } else {
            imgView = new SimpleDraweeView(mContext);
            configureImageContainer(imgView);

            imgView.setHierarchy(FrescoHelper.getGenericDraweeHierarchy(mContext));

            wrapperLayout = getDraweeWrapper();
            wrapperLayout.setTag(GrabImageType.DOWNLOADED);
            wrapperLayout.addView(imgView);
        }

        // A new controller is made on every bind, even when a view is reused, and its id is mapped
        // to the URL for the failure listener.
        AbstractDraweeController controller = (AbstractDraweeController) FrescoHelper.getDraweeController(imgView, imgUri, wrapperLayout, controllerListener, getPostProcessor(imgUri));
        this.draweeControllers.put(controller.getId(), imgUri);
        imgView.setController(controller);
        return wrapperLayout;
    }

    @NonNull
    private LinearLayout getDraweeWrapper() {
        return new LinearLayout(mContext);
    }

    @NonNull
    private View getBitmapView(View convertView, String imgUri) {

        ImageView imgView;
        // A reused bitmap cell first drops its old drawable so the previous image cannot show
        // while the new one is decoded.
        if (isAlreadyBitmapView(convertView)) {
            imgView = (ImageView) convertView;
            imgView.setImageDrawable(null);
        } else {
            imgView = getImageViewForBitmap();
        }
        // Hidden until decoding succeeds; a null or low-resolution result reports the URL for
        // removal and leaves the cell invisible.
        imgView.setVisibility(View.INVISIBLE);
        Bitmap photoToSend = ImageUtil.loadFromBase64(imgUri);


        if (photoToSend == null || GrabImage.isLowResImage(photoToSend)) {
            safeRemove(imgUri);
        } else {
            imgView.setImageBitmap(photoToSend);
            imgView.setVisibility(View.VISIBLE);
        }

        return imgView;
    }

    private boolean isAlreadyBitmapView(View v) {
        return isRequiredType(v, GrabImageType.EMBEDDED);
    }

    private boolean isAlreadyDraweeView(View v) {
        return isRequiredType(v, GrabImageType.DOWNLOADED);
    }

    private boolean isRequiredType(View v, GrabImageType type) {
        // Compares the tag by identity, which works because the tags are enum constants; a null
        // view or an untagged view matches neither type.
        return v != null && v.getTag() == type;
    }

    @NonNull
    private ImageView getImageViewForBitmap() {
        ImageView imgView = new ImageView(mContext);
        configureImageContainer(imgView);
        imgView.setTag(GrabImageType.EMBEDDED);
        imgView.setTag(R.id.imageRequestTag, null);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imgView;
    }

    @NonNull
    private byte[] getEncodedImage(BitmapDrawable drawable) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap bitmap = drawable.getBitmap();
        // Re-encodes the shown bitmap as JPEG at quality 90 in memory, so the bytes may differ
        // from the embedded source data.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return bos.toByteArray();
    }

    /**
     * For EMBEDDED cells, returns null if no drawable is set. Any other cell reads the
     * ImageRequest stored under imageRequestTag and asks FrescoHelper for its bytes.
     */
    public byte[] getDownloadedImage(View v) {
        byte imageByteArray[] = null;
        if (v.getTag() == GrabImageType.EMBEDDED) {
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) v).getDrawable();
            if (drawable != null) imageByteArray = getEncodedImage(drawable);
        } else {
            ImageRequest imgRequest = (ImageRequest) v.getTag(R.id.imageRequestTag);
            imageByteArray = FrescoHelper.getImageAsByteArray(imgRequest, mContext);
        }

        return imageByteArray;
    }

    private int getCellWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Half the screen width minus 16 pixels, read fresh on each call; for example, a
        // 1080-pixel-wide screen gives 1080 / 2 - 16 = 524.
        return metrics.widthPixels / 2 - 16;
    }

    private Postprocessor getPostProcessor(final String url) {
        return new BasePostprocessor() {

            @Override
            public String getName() {
                // Returns the URL, so process() knows which image to report for removal.
                return url;
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // An image below the minimum in either dimension is reported for removal, but
                // processing still goes on and a bitmap is still returned.
                if (sourceBitmap.getHeight() < GrabImage.MINIMUM_DIMENSION || sourceBitmap.getWidth() < GrabImage.MINIMUM_DIMENSION) {
                    safeRemove(getName());
                }

                // The output is half the source size in each direction, for example 800x600
                // becomes 400x300.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2);
                try {
                    FrescoHelper.resizeFrescoBitmap(sourceBitmap, bitmapRef);
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    // Closes this method's own reference in every case; the clone returned above
                    // is the only one left, and Fresco takes ownership of it.
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        };

    }

}
