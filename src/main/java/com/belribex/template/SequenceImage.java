/*
 * Provides animation frames by decoding them one at a time, on demand, from an array of encoded
 * image bytes with a duration for each frame. Each getFrame call decodes one image with shared
 * BitmapFactory options. configureReuse lets that decode write into the previously returned
 * bitmap, and if this fails the decode is retried with a fresh allocation. Width and height come
 * lazily from the first image's bounds or from the first decoded frame, and later frames are
 * checked against them. The branches for ready bitmaps, file paths and resource ids follow the
 * same steps with a different decode call.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.InputStream;

public class SequenceImage implements FrameSource {
    private static final String TAG = AnimatedDrawableBase.class.getSimpleName();

    private Bitmap[] bitmaps;
    private int[] resIds;
    private Resources resources;
    private String[] filePaths;
    private byte[][] dataBytes;
    private String name;
    private int loopCount = 0;
    /**
     * -1 marks width and height as not yet known; ensureDimensions and getFrame fill them in.
     */
    private int width = -1;
    private int height = -1;
    private int[] durations;
    private int totalDuration = 0;    // in milliseconds
    private int frameCount;

    /**
     * Most recently decoded bitmap, offered as the decode target for the next frame.
     */
    private Bitmap reusableBitmap;
    private BitmapFactory.Options decodeOptions;

    /**
     * durations needs at least as many entries as there are byte arrays, or the sum loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public SequenceImage(byte[][] byteBitmap, int[] durations) {
        this.dataBytes = byteBitmap;
        this.durations = durations;
        int len = byteBitmap.length;
        for (int i = 0; i < len; i++) {
            totalDuration += this.durations[i];
        }
        frameCount = len;
        initDecodeOptions();
        name = "SequenceImage#File@byte[][]";
    }

    private void initDecodeOptions() {
        decodeOptions = null;
        if (decodeOptions == null) {
            // ARGB_8888 uses 4 bytes per pixel, which configureReuse counts when checking whether
            // a bitmap is big enough to reuse.
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        // Shared temporary buffer for decoding
        if (decodeOptions.inTempStorage == null) {
            // A 16 KB scratch buffer shared by every decode instead of one allocated per call.
            decodeOptions.inTempStorage = new byte[16 * 1024];
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getWidth() {
        ensureDimensions();
        return width;
    }

    @Override
    public final int getHeight() {
        ensureDimensions();
        return height;
    }

    /**
     * Measures only the first image, decoding just its bounds so no pixel memory is allocated.
     */
    private void ensureDimensions() {
        if (width != -1 && height != -1) {
            return;
        }
        if (bitmaps != null) {
            Bitmap bitmap = bitmaps[0];
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (filePaths != null) {
                BitmapFactory.decodeFile(filePaths[0], options);
            } else if (resIds != null) {
                decodeScaledResource(resources, resIds[0], options);
            } else {
                byte[] bytes = dataBytes[0];
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            width = options.outWidth;
            height = options.outHeight;
        }
    }

    private static void decodeScaledResource(Resources resources, int resId, BitmapFactory.Options options) {
        // Starts equal to the screen density, so a failed resource lookup skips the rescaling.
        int targetDensity = resources.getDisplayMetrics().densityDpi;
        int density = targetDensity;
        InputStream is = null;
        try {
            TypedValue value = new TypedValue();
            is = resources.openRawResource(resId, value);
            // The density the resource was stored for, read while opening it.
            density = value.density;
        } catch (Exception e) {
            // ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
        }
        BitmapFactory.decodeResource(resources, resId, options);
        if (targetDensity == density) {
            return;
        }
        // Example: a 100 px wide image stored at 160 dpi and shown at 480 dpi gives a factor of
        // 3.0 and an outWidth of (int)(300 + 0.5) = 300.
        float factor = ((float) targetDensity) / density;
        options.outWidth = (int) ((options.outWidth * factor) + 0.5);
        options.outHeight = (int) ((options.outHeight * factor) + 0.5);
    }

    @Override
    public final int getLoopCount() {
        return loopCount;
    }

    @Override
    public final int getFrameCount() {
        return frameCount;
    }

    @Override
    public final Frame getFrame(int frameNo) {
        // Indices at or past frameCount are clamped to the last frame, so 12 with 10 frames
        // becomes 9.
        if (frameNo >= frameCount) {
            Log.e(TAG, "SequenceImage getFrame out of bounds: " + frameNo + ", max: " + frameCount);
            frameNo = frameCount - 1;
        }
        Bitmap bitmap = null;
        if (bitmaps != null) {
            if (bitmaps[frameNo] == null) {
                throw new IllegalArgumentException("Invalid bitmap: null");
            }
            if (bitmaps[frameNo].isRecycled()) {
                throw new IllegalArgumentException("Invalid bitmap: recycled");
            }
            bitmap = bitmaps[frameNo];
        } else if (filePaths != null) {
            if (TextUtils.isEmpty(filePaths[frameNo])) {
                throw new IllegalArgumentException("Invalid file path: " + filePaths[frameNo]);
            }
            // With reuse, the next decode writes into the bitmap returned last time, so a returned
            // Frame's pixels stay valid only until the following getFrame call.
            SequenceImage.configureReuse(reusableBitmap, decodeOptions);
            try {
                bitmap = BitmapFactory.decodeFile(filePaths[frameNo], decodeOptions);
                if (bitmap == null) {
                    // In the file branch, a null result also leads to the retry without reuse.
                    throw new IllegalArgumentException("Problem decoding into existing bitmap");
                }
            } catch (IllegalArgumentException e) {
                // BitmapFactory throws IllegalArgumentException when it cannot decode into
                // inBitmap; clearing the target makes the retry allocate a new bitmap.
                decodeOptions.inBitmap = null;
                bitmap = BitmapFactory.decodeFile(filePaths[frameNo], decodeOptions);
            }
            reusableBitmap = bitmap;
        } else if (resIds != null) {
            if (resIds[frameNo] <= 0) {
                throw new IllegalArgumentException("Invalid res id: " + resIds[frameNo]);
            }
            SequenceImage.configureReuse(reusableBitmap, decodeOptions);
            try {
                bitmap = BitmapFactory.decodeResource(resources, resIds[frameNo], decodeOptions);
            } catch (IllegalArgumentException e) {
                decodeOptions.inBitmap = null;
                bitmap = BitmapFactory.decodeResource(resources, resIds[frameNo], decodeOptions);
            }
            reusableBitmap = bitmap;
        } else {
            // Decoded from the encoded bytes given to the constructor.
            byte[] bytes = dataBytes[frameNo];
            if (bytes == null || bytes.length == 0) {
                throw new IllegalArgumentException("Invalid bytes[" + frameNo + "][0]");
            }
            SequenceImage.configureReuse(reusableBitmap, decodeOptions);
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            } catch (IllegalArgumentException e) {
                decodeOptions.inBitmap = null;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            }
            reusableBitmap = bitmap;
        }
        if (bitmap == null) {
            Log.e(TAG, "SequenceImage getFrame(" + frameNo + "): null");
        } else {
            // The first decoded frame sets the size if ensureDimensions has not run yet.
            if (width == -1 || height == -1) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                Log.e(TAG, "SequenceImage getFrame(" + frameNo + "): " + width + " x " + height);
            } else if (Math.abs(width - bitmap.getWidth()) > 1 || Math.abs(height - bitmap.getHeight()) > 1) {
                Log.e(TAG, "SequenceImage#2: " + bitmap.getWidth() + " x " + bitmap.getHeight() + " vs " + width + " x " + height);
            }
        }
        // The frame reports the stored size, which may differ from the decoded bitmap's.
        return new BitmapFrame(frameNo, width, height, durations[frameNo], bitmap);
    }

    @SuppressLint("ObsoleteSdkInt")
    private static void configureReuse(Bitmap reusable, BitmapFactory.Options options) {
        // inBitmap is only available from API 11.
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        if (options == null) {
            return;
        }
        // Cleared first, so each early return below leaves reuse off.
        options.inBitmap = null;
        options.inMutable = true;
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }
        if (reusable == null) {
            return;
        }
        if (!reusable.isMutable()) {
            return;
        }
        // outWidth and outHeight still hold the size from the previous decode with these options,
        // so the next image is assumed to have that size.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Without known dimensions the bitmap is not reused
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // From API 19, any mutable bitmap with enough allocated bytes can be reused: a 100 x
            // 50 ARGB_8888 frame needs 100 * 50 * 4 = 20000 bytes.
            int width = options.outWidth / options.inSampleSize;
            int height = options.outHeight / options.inSampleSize;
            Bitmap.Config args = reusable.getConfig();
            // Configs not listed below count as 1 byte per pixel.
            int bpp = 1;
            if (args == Bitmap.Config.ARGB_8888) {
                bpp = 4;
            } else if (args == Bitmap.Config.ARGB_4444) {
                bpp = 2;
            } else if (args == Bitmap.Config.RGB_565) {
                bpp = 2;
            } else if (args == Bitmap.Config.ALPHA_8) {
                bpp = 1;
            }
            if (width * height * bpp > reusable.getAllocationByteCount()) {
                return;
            }
        } else {
            // Before API 19, reuse needs an exact size match and no subsampling.
            if (reusable.getWidth() != options.outWidth ||
                reusable.getHeight() != options.outHeight ||
                options.inSampleSize != 1) {
                return;
            }
        }
        options.inBitmap = reusable;
    }
}
