// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): the size an image is
// decoded down to, no smaller than width x height.
package com.facebook.imagepipeline.common;

public class ResizeOptions {

    public final int width;
    public final int height;

    public ResizeOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
