/*
 * Decodes image files into bitmaps that are scaled down toward a target size and turned upright
 * from their EXIF orientation. Each sized load follows the same path. A bounds-only decode reads
 * the dimensions, calculateInSampleSize turns them into a subsampling factor, a second decode
 * produces the smaller RGB_565 bitmap, and getRotatedBitmap applies the angle from getRotation.
 * Callers can pass a file path, a Uri resolved through ImageFilePath, or only the screen width
 * with no height limit. getThumbnail divides the longer side by 96 to get its factor, and nothing
 * is cached between calls.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.io.IOException;

/*
 * A utility class for commonly required bitmap conversions
 */
public class BitmapTransformer {

    private static final String TAG = BitmapTransformer.class.getSimpleName();

    /*
     * Get the rotation of a photo from its EXIF orientation
     */
    private static int getRotation(String path) {
        // Stays 0 when the tag is missing, when the file cannot be read, or when the value is not
        // one of the four listed cases (for example the mirrored orientations, which reach the
        // default branch).
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(path);
            // ORIENTATION_NORMAL as the fallback means an image without the tag maps to 0 degrees.
            int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (rot) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;

                default:
                    break;
            }
        } catch (IOException ex) {
            CCLogger.warn(TAG, "decodeBitmap", String.format("Unable to determine rotation of image at %s", path));
        }

        return rotation;
    }

    /**
     * A zero rotation returns the same instance untouched. Any other angle builds a new filtered
     * bitmap through a rotation matrix, so it needs a non-null input; 90 or 270 swaps the sides,
     * for example 4000x3000 becomes 3000x4000.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Uses the fixed 2048x1536 target of the one-argument calculateInSampleSize and returns null
     * for a null or empty path.
     */
    public static Bitmap getSizedBitmap(String path) {
        Bitmap bitmap;

        if (StringUtility.isNullOrEmpty(path)) {
            bitmap = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "decodeBitmap", String.format("Path : %s", path));
            }

            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeFile(path, options);
            // The factor must be computed from the bounds before the real decode reads the
            // options.
            options.inSampleSize = BitmapTransformer.calculateInSampleSize(options);
            // RGB_565 stores two bytes per pixel and drops alpha, halving memory against
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Must be reset, or the second decode would again return only bounds.
            options.inJustDecodeBounds = false;

            // The orientation is read from the file itself, and rotation happens after subsampling
            // so the matrix works on the smaller bitmap.
            int rotation = BitmapTransformer.getRotation(path);
            bitmap = BitmapFactory.decodeFile(path, options);
            bitmap = BitmapTransformer.getRotatedBitmap(bitmap, rotation);
        }

        return bitmap;
    }

    public static Bitmap getThumbnail(String uri) {
        Bitmap bitmap;

        File image = new File(uri);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);

        // BitmapFactory reports -1 for both sides when the file cannot be decoded, and that case
        // yields null.
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
            bitmap = null;
        else {
            int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // For example 4000x3000 gives 4000 / 96 = 41. Images under 96 pixels give 0, which the
            // decoder treats like 1.
            opts.inSampleSize = originalSize / 96;
            int rotation = BitmapTransformer.getRotation(uri);
            bitmap = BitmapFactory.decodeFile(uri, opts);
            bitmap = getRotatedBitmap(bitmap, rotation);
        }
        return bitmap;
    }

    /**
     * Returns 0 when either dimension is not positive, for example after a failed bounds decode.
     * The factor is taken from the longer side: a landscape image is measured against
     * requiredWidth, anything else against requiredHeight.
     */
    protected static int calculateInSampleSize(BitmapFactory.Options options, float requiredWidth, float requiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 0;

        if ((width > 0) && (height > 0)) {
            // Determine the scaling factor from the longer side
            float scalingFactor;

            if (width > height) {
                scalingFactor = requiredWidth / (float) width;
            } else {
                scalingFactor = requiredHeight / (float) height;
            }

            inSampleSize = 1;

            // True only when scalingFactor is below 1, that is when the image exceeds the target
            // on the chosen side; otherwise the result stays 1 and nothing is upscaled. Example:
            // 4000x3000 against 2048x1536 gives factor 0.512 and both ratios round(1.953) = 2, so
            // inSampleSize is 2.
            if ((height > height * scalingFactor) || (width > width * scalingFactor)) {
                // Calculate ratios of height and width to the scaled height and width
                int heightRatio = Math.round((float) height / (height * scalingFactor));
                int widthRatio = Math.round((float) width / (width * scalingFactor));

                // Choose the smallest ratio as inSampleSize value
                inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
            }

            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "calculateInSampleSize", String.format("option height : %d, option width : %d, scale : %s, required height : %s, required width : %s, inSampleSize : %d",
                        height, width, scalingFactor, height * scalingFactor, width * scalingFactor, inSampleSize));
            }

        }

        return inSampleSize;
    }

    protected static int calculateInSampleSize(BitmapFactory.Options options) {
        // Default target of 2048 by 1536.
        return BitmapTransformer.calculateInSampleSize(options, 2048, 1536);
    }

    /**
     * Screen width comes in pixels from the default display. With Float.MAX_VALUE as the height,
     * portrait and square images decode at full size and only wider-than-tall images are
     * subsampled against the screen width.
     */
    public static Bitmap getBitmapWithFixedDeviceWidth(String path) {
        WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        return getSizedBitmap(path, screenWidth, Float.MAX_VALUE);
    }

    /**
     * Same steps as getSizedBitmap(String), but with the caller's target size.
     */
    public static Bitmap getSizedBitmap(String path, float requiredWidth, float requiredHeight) {
        Bitmap bitmap;

        if (StringUtility.isNullOrEmpty(path)) {
            bitmap = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "decodeBitmap", String.format("Path : %s", path));
            }

            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = BitmapTransformer.calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;

            int rotation = BitmapTransformer.getRotation(path);
            bitmap = BitmapFactory.decodeFile(path, options);
            bitmap = BitmapTransformer.getRotatedBitmap(bitmap, rotation);
        }

        return bitmap;
    }

    public static Bitmap getSizedBitmap(Uri uri, float requiredWidth, float requiredHeight) {
        // The Uri is resolved to a file path first; a null or empty result makes the path overload
        // return null.
        String path = ImageFilePath.getPath(ApplicationDelegate.getContext(), uri);

        return getSizedBitmap(path, requiredWidth, requiredHeight);
    }
}
