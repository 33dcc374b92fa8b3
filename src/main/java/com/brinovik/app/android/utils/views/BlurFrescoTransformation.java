/*
 * Blurs a Fresco image in place by running the same sliding-window mean twice: first along each
 * row, then along each column. The bitmap's pixels are read into one array and blurred along rows
 * into a second array. They are then blurred along columns back into the first array and written
 * back to the bitmap. Each channel, alpha included, is averaged separately.
 */
package com.brinovik.app.android.utils.views;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * Fresco postprocessor that blurs the image in place with a box blur of the given radius (one
 * horizontal and one vertical pass).
 */
public class BlurFrescoTransformation extends BasePostprocessor {

    /**
     * The number of pixels taken on each side of the centre, so a window holds up to 2 * radius +
     * 1 pixels.
     */
    private final int radius;

    public BlurFrescoTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public void process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two buffers are needed because each pass reads one array and writes the other. Blurring
        // within a single array would feed already averaged values into later windows.
        int[] pixels = new int[width * height];
        int[] pass = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, pass, width, height, true);
        boxBlur(pass, pixels, width, height, false);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Override
    public String getName() {
        // The name carries the radius, so blurs of different strength have different names.
        return "BlurFrescoTransformation(" + radius + ")";
    }

    /**
     * Each pixel becomes the mean of the pixels within radius along the row (or column); the
     * window is cut at the edges.
     */
    private void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            // Running sums for one row or column, reset for each line; count is how many pixels
            // the window holds now.
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            // Starting at -radius fills the window with the first radius pixels before the first
            // output at i = 0.
            for (int i = -radius; i < length; i++) {
                int enter = i + radius;
                if (enter < length) {
                    int c = in[horizontal ? line * width + enter : enter * width + line];
                    // The unsigned shift keeps alpha in 0..255 even when the top bit of the colour
                    // is set.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                // The pixel one place beyond the window's left edge drops out, so each step costs
                // one add and one subtract. For radius 1 and length 4: i = 0 averages pixels 0..1,
                // i = 1 averages 0..2, i = 2 averages 1..3, and i = 3 averages 2..3 with count 2.
                int leave = i - radius - 1;
                if (leave >= 0) {
                    int c = in[horizontal ? line * width + leave : leave * width + line];
                    a -= c >>> 24;
                    r -= (c >> 16) & 0xff;
                    g -= (c >> 8) & 0xff;
                    b -= c & 0xff;
                    count--;
                }
                if (i >= 0) {
                    // The window always contains pixel i itself here, so count is at least 1.
                    // Integer division rounds each mean down.
                    out[horizontal ? line * width + i : i * width + line] =
                            (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
                }
            }
        }
    }
}
