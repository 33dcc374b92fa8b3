// Stand-in for mvc ImagePicker (com.mvc.imagepicker, not served by any registry): picks a picture
// from the gallery with request code 234 and decodes the chosen one, no smaller than the minimum.
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only content from a gallery chooser is offered here, with no camera option, while the library's
 * pickImage also lets the user take a photo.
 */
public class ImagePicker {

    private static final String TAG = "ImagePicker";
    private static final int PICK_IMAGE_ID = 234;
    private static int minWidth;
    private static int minHeight;

    public static void setMinQuality(int minWidthQuality, int minHeightQuality) {
        minWidth = minWidthQuality;
        minHeight = minHeightQuality;
    }

    public static void pickImage(Activity activity, String chooserTitle) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), PICK_IMAGE_ID);
    }

    /** Returns null unless this is a picked image that decodes. */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode != PICK_IMAGE_ID || resultCode != Activity.RESULT_OK
                || imageReturnedIntent == null || imageReturnedIntent.getData() == null) {
            return null;
        }
        Uri uri = imageReturnedIntent.getData();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            // Halve the size while the result stays at least the minimum quality.
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= minWidth && options.outHeight / (sampleSize * 2) >= minHeight
                    && options.outWidth / (sampleSize * 2) > 0 && options.outHeight / (sampleSize * 2) > 0) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return decode(context, uri, options);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + uri, e);
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
