// Stand-in for the Sinch SDK (calling host; not served by any registry): where clients are built.
package com.sinch.android.rtc;

public class Sinch {

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
