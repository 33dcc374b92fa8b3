// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): turn the image upright by
// its EXIF orientation.
package com.facebook.imagepipeline.common;

public class RotationOptions {

    private static final RotationOptions AUTO_ROTATE = new RotationOptions();

    private RotationOptions() {
    }

    public static RotationOptions autoRotate() {
        return AUTO_ROTATE;
    }
}
