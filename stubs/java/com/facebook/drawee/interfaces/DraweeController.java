// Stand-in for Fresco (its image pipeline is native code that cannot load on the JVM): what a SimpleDraweeView shows.
package com.facebook.drawee.interfaces;

public interface DraweeController {
}
