// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): an ImageView
// that shows its controller's request. The image (file://, content://, android.resource:// or
// http(s)://) is read and decoded on a background thread, turned upright, decoded down to the
// resize options and postprocessed, then shown on the main thread if the controller is still set.
// The view keeps what it showed until the new image is ready; a failed load changes nothing.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike Fresco, which keeps decoded images in memory and disk caches, this stub has no cache:
 * every setController reads and decodes its URI again on a two-thread pool and shows the result
 * with setImageBitmap.
 */
public class SimpleDraweeView extends ImageView {

    private static final String TAG = "SimpleDraweeView";
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
        checkInitialized();
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkInitialized();
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkInitialized();
    }

    private static void checkInitialized() {
        if (!Fresco.hasBeenInitialized()) {
            throw new NullPointerException("SimpleDraweeView was not initialized!");
        }
    }

    public DraweeController getController() {
        return controller;
    }

    public void setController(final DraweeController draweeController) {
        controller = draweeController;
        final ImageRequest request = draweeController instanceof AbstractDraweeController
                ? ((AbstractDraweeController) draweeController).getImageRequest() : null;
        if (request == null || request.getSourceUri() == null) {
            return;
        }
        final Context context = getContext().getApplicationContext();
        // Loading starts here at once, even while the view is detached; Fresco submits a
        // controller's request only when the view is attached to its window.
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(context, request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && controller == draweeController) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(Context context, ImageRequest request) {
        Uri uri = request.getSourceUri();
        try {
            byte[] bytes = read(context, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            ResizeOptions resize = request.getResizeOptions();
            if (resize != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int sampleSize = 1;
                while (options.outWidth / (sampleSize * 2) >= resize.width
                        && options.outHeight / (sampleSize * 2) >= resize.height) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                Log.w(TAG, "Cannot decode " + uri);
                return null;
            }
            int degrees = request.getRotationOptions() == null ? 0 : exifRotation(bytes);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            Postprocessor postprocessor = request.getPostprocessor();
            if (postprocessor != null) {
                bitmap = postprocessor.postprocess(bitmap);
                Log.d(TAG, uri + " postprocessed by " + postprocessor.getName());
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Cannot load " + uri, e);
            return null;
        }
    }

    private static byte[] read(Context context, Uri uri) throws IOException {
        InputStream in;
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            in = new URL(uri.toString()).openStream();
        } else if (uri.getScheme() == null) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** 0 when the image has no EXIF orientation. */
    private static int exifRotation(byte[] bytes) {
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
