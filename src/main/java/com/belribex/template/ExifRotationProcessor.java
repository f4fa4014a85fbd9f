/*
 * Fresco postprocessor that turns a decoded image upright using the EXIF orientation read from the
 * file at the given path, and hands the pipeline a fresh bitmap reference. The cache key is
 * derived from the path, so results for the same file are shared.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

public final class ExifRotationProcessor extends BasePostprocessor {

    private String filePath;
    private String key;

    public ExifRotationProcessor(String path) {
        filePath = path;
        this.key = "ExifPostProcessor" + path;
    }

    @Override
    public final CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
        // Orientation comes from the file, not from the decoded bitmap; mirrored or unreadable
        // cases fall to default and keep the source bitmap.
        int orientation = BitmapUtils.readOrientation(filePath);
        Bitmap srcBmp;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                srcBmp = rotateBitmap(sourceBitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                srcBmp = rotateBitmap(sourceBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:

                srcBmp = rotateBitmap(sourceBitmap, 270);
                break;
            default:
                srcBmp = sourceBitmap;
        }
        // The rotated bitmap is copied into a pipeline-managed bitmap. The clone is returned to
        // the caller and the original reference is closed in finally, so exactly one reference
        // survives.
        CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(srcBmp);
        CloseableReference<Bitmap> tRef = null;
        try {
            tRef = CloseableReference.cloneOrNull(bitmapRef);
            return tRef;
        } finally {
            CloseableReference.closeSafely(bitmapRef);
        }
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } else {
            return bitmap;
        }
    }


    @Override
    public final String getName() {
        return getClass().getName();
    }

    @Override
    public final CacheKey getPostprocessorCacheKey() {
        // Two processors for the same path produce equal keys.
        return new SimpleCacheKey(key);
    }
}
