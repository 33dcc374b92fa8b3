// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): what to load and how.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;

public class ImageRequest {

    private final Uri sourceUri;
    private final ResizeOptions resizeOptions;
    private final RotationOptions rotationOptions;
    private final Postprocessor postprocessor;

    ImageRequest(Uri sourceUri, ResizeOptions resizeOptions, RotationOptions rotationOptions, Postprocessor postprocessor) {
        this.sourceUri = sourceUri;
        this.resizeOptions = resizeOptions;
        this.rotationOptions = rotationOptions;
        this.postprocessor = postprocessor;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    /** Null: decode at full size. */
    public ResizeOptions getResizeOptions() {
        return resizeOptions;
    }

    /** Null: show the image as stored, without turning it upright. */
    public RotationOptions getRotationOptions() {
        return rotationOptions;
    }

    public Postprocessor getPostprocessor() {
        return postprocessor;
    }
}
