// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): work done on a decoded image
// before it is shown.
package com.facebook.imagepipeline.request;

import android.graphics.Bitmap;

public interface Postprocessor {

    /** Returns the processed image; sourceBitmap itself is left as it is. */
    Bitmap postprocess(Bitmap sourceBitmap);

    String getName();
}
