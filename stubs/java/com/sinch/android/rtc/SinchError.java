// Stand-in for the Sinch SDK (calling host; not served by any registry): why something failed.
package com.sinch.android.rtc;

public class SinchError {

    private final String message;

    SinchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "SinchError: " + message;
    }
}
