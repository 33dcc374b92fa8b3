// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): a postprocessor that changes
// a mutable copy of the decoded image in place.
package com.facebook.imagepipeline.request;

import android.graphics.Bitmap;

public abstract class BasePostprocessor implements Postprocessor {

    @Override
    public Bitmap postprocess(Bitmap sourceBitmap) {
        Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        process(bitmap);
        return bitmap;
    }

    public abstract void process(Bitmap bitmap);

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
