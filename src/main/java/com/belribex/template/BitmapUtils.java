/*
 * Decodes an image file into a bitmap turned upright by its EXIF orientation tag, or reads that
 * tag alone. Both entry points buffer the file and let ExifReader parse the header; decodeRotated
 * then rewinds the same stream to decode the pixels.
 */
package com.belribex.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {

    public static Bitmap decodeRotated(String srcPath, BitmapFactory.Options opts) {
        File f = new File(srcPath);
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            // The mark lets the stream rewind after ExifReader consumes the header; if the reader
            // reads past 80 KB the mark is lost, reset throws, and the method returns null.
            is.mark(1024 * 80);
            ExifReader  reader = new ExifReader(is);
            int orientation = reader.getOrientation();
            is.reset();

            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            if (bmp != null) {
                return applyOrientation(bmp, orientation);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Only the three pure rotations are applied; mirrored orientations and unknown values return
     * the bitmap unchanged, so a mirrored photo stays mirrored.
     */
    private static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        Bitmap srcBmp;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                srcBmp = rotateBitmap(bitmap, 0);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                srcBmp = rotateBitmap(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                srcBmp = rotateBitmap(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                srcBmp = rotateBitmap(bitmap, 270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            default:
                srcBmp = bitmap;
        }
        return srcBmp;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // Returns a new, filtered bitmap and leaves the source bitmap to the caller.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }


    public static int readOrientation(String srcPath) {
        File f = new File(srcPath);
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            is.mark(1024 * 80);
            ExifReader reader = new ExifReader(is);
            return reader.getOrientation();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Missing or unreadable files count as normal orientation, so callers such as
        // ExifRotationProcessor leave the image unrotated.
        return ExifInterface.ORIENTATION_NORMAL;
    }
}
