/*
 * Wraps Fresco's image pipeline to display URIs in SimpleDraweeViews and to fetch an image
 * request's encoded bytes synchronously. getImageAsByteArray starts an encoded fetch, polls until
 * it finishes or the wait budget runs out, then copies the pooled buffer into a plain array and
 * closes the source. getDraweeController also tags a wrapper view with the request it built, and
 * resizeFrescoBitmap overwrites a Fresco-held Bitmap with pixels from a resized source.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.calvoria.android.wamo.R;

public class FrescoHelper {

    /**
     * Bounds the number of polling iterations, not wall time; each iteration sleeps at least 1 ms,
     * so the real wait can exceed 500 ms.
     */
    public static final int MAX_MILLISECONDS_WAIT_FOR_IMAGE_ENCODING = 500;

    @NonNull
    private static DataSource<CloseableReference<PooledByteBuffer>> getCloseableReferenceDataSource(ImageRequest imageRequest, Context context) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                imagePipeline.fetchEncodedImage(imageRequest, context);
        waitForImageToBeEncoded(dataSource);
        return dataSource;
    }

    /**
     * Blocks the calling thread. An interrupt is printed and the loop keeps going; on timeout it
     * just returns, so callers must check isFinished themselves.
     */
    private static void waitForImageToBeEncoded(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
        int millisecondsToWait = MAX_MILLISECONDS_WAIT_FOR_IMAGE_ENCODING;
        while (!dataSource.isFinished() && millisecondsToWait > 0) {
            try { Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            millisecondsToWait--;
        }
    }

    public static DraweeController getDraweeController(SimpleDraweeView imageView, String imageUri, View wrapper, ControllerListener controllerListener, Postprocessor postProcessor) {
        ImageRequest request = getImageRequest(imageUri, postProcessor);
        // The tag lets code that holds only the wrapper reach the same request, postprocessor
        // included.
        wrapper.setTag(R.id.imageRequestTag, request);
        return getDraweeController(imageView, request, controllerListener);
    }

    private static DraweeController getDraweeController(SimpleDraweeView imageView, ImageRequest request, ControllerListener<? super ImageInfo> listener) {
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        // Passing the view's current controller lets Fresco reuse it rather than build a new one.
        return builder.setOldController(imageView.getController()).setControllerListener(listener).setImageRequest(request).build();
    }

    private static ImageRequest getImageRequest(String imageUri, Postprocessor postProcessor) {
        return ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri)).setPostprocessor(postProcessor).build();
    }

    public static GenericDraweeHierarchy getGenericDraweeHierarchy(Context context) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        return builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).build();
    }

    /**
     * Returns null when the source has no result. The reference is closed in finally, so the
     * pooled memory is released even if reading throws; the copied array stays valid afterwards.
     */
    private static byte[] getEncodedDownloadedImage(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
        byte[] imageByteArray = null;
        CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
        if (ref != null) {
            try {
                PooledByteBuffer result = ref.get();
                imageByteArray = new byte[result.size()];
                result.read(0, imageByteArray, 0, result.size());
            } finally {
                CloseableReference.closeSafely(ref);
            }
        }
        return imageByteArray;
    }

    /**
     * destBitmap must be mutable, and the resized bitmap at least as wide and as tall as it,
     * because each destination coordinate is read from the resized one; extra resized pixels are
     * ignored.
     */
    public static void resizeFrescoBitmap(Bitmap sourceBitmap, CloseableReference<Bitmap> bitmapRef) {
        Bitmap destBitmap = bitmapRef.get();
        Bitmap resizedBitmap = BitmapHelper.getResizedBitmap(sourceBitmap);
        for (int x = 0; x < destBitmap.getWidth(); x++)
            for (int y = 0; y < destBitmap.getHeight(); y++)
                destBitmap.setPixel(x,y,resizedBitmap.getPixel(x,y));
    }

    public static byte[] getImageAsByteArray(ImageRequest imageRequest, Context context) {
        byte[] imageByteArray = null;
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = getCloseableReferenceDataSource(imageRequest, context);
        // A source still unfinished after the wait gives null; close runs either way to release
        // the fetch.
        if (dataSource.isFinished()) {
            imageByteArray = getEncodedDownloadedImage(dataSource);
        }
        dataSource.close();
        return imageByteArray;
    }

}
