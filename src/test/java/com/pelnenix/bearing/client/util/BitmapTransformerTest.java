/*
 * Checks BitmapTransformer's sizing and EXIF rotation against real JPEG files. The helper writes a
 * blank RGB image of the given size with ImageIO and then stores the EXIF orientation tag into it.
 * The tests cover the Uri path with a size limit, the thumbnail path by file name, and a Uri with
 * no local file.
 */
package com.pelnenix.bearing.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A camera or gallery photo is scaled down and turned upright by its EXIF tag. */
@RunWith(RobolectricTestRunner.class)
public class BitmapTransformerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The orientation is part of the name because TemporaryFolder.newFile throws if the file
     * already exists.
     */
    private File photo(int width, int height, int orientation) throws Exception {
        File file = folder.newFile("photo" + orientation + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The tag is written as its numeric string. saveAttributes rewrites the file with it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void galleryPhotoIsScaledToUploadSizeAndRotatedByExif() throws Exception {
        File file = photo(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90);

        // The upload path: a picked photo's Uri, limited to 2048x1536.
        Bitmap bitmap = BitmapTransformer.getSizedBitmap(Uri.fromFile(file), 2048, 1536);

        // Sampled by 2 (4000x3000 -> 2000x1500), then turned a quarter: portrait.
        assertEquals(1500, bitmap.getWidth());
        // Width and height are swapped from the 2000x1500 sample by the 90° turn.
        assertEquals(2000, bitmap.getHeight());
    }

    @Test
    public void thumbnailIsAboutNinetySixPixelsAndUpright() throws Exception {
        // A 960x480 landscape image rotated by 270° must come out portrait.
        File file = photo(960, 480, ExifInterface.ORIENTATION_ROTATE_270);

        Bitmap thumb = BitmapTransformer.getThumbnail(file.getAbsolutePath());

        assertTrue("portrait after rotation", thumb.getHeight() > thumb.getWidth());
        // After rotation the longest side is the height. The check accepts anything from 48 to 192
        // px.
        assertTrue("longest side near 96 px: " + thumb.getHeight(), thumb.getHeight() <= 96 * 2 && thumb.getHeight() >= 96 / 2);
    }

    @Test
    public void uriWithoutLocalFileGivesNoBitmap() {
        // A non-file Uri has no local file to read, so the result is null.
        assertNull(BitmapTransformer.getSizedBitmap(Uri.parse("http://127.0.0.1/x.jpg"), 2048, 1536));
    }
}
