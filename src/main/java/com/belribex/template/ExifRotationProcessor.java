package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public final class ExifRotationProcessor extends ImagePostprocessor {

    private String filePath;
    private String key;

    public ExifRotationProcessor(String path) {
        filePath = path;
        this.key = "ExifPostProcessor" + path;
    }

    @Override
    public final CloseableRef<Bitmap> process(Bitmap sourceBitmap, BitmapAllocator bitmapFactory) {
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
        CloseableRef<Bitmap> bitmapRef = bitmapFactory.createBitmap(srcBmp);
        CloseableRef<Bitmap> tRef = null;
        try {
            tRef = CloseableRef.cloneOrNull(bitmapRef);
            return tRef;
        } finally {
            CloseableRef.closeSafely(bitmapRef);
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
    public final String getId() {
        return getClass().getName();
    }

    @Override
    public final ImageCacheKey createCacheKey() {
        return new StringCacheKey(key);
    }
}
