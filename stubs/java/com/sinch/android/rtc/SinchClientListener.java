// Stand-in for the Sinch SDK (calling host; not served by any registry): hears how the client itself goes.
package com.sinch.android.rtc;

public interface SinchClientListener {

    void onClientStarted(SinchClient client);

    void onClientStopped(SinchClient client);

    void onClientFailed(SinchClient client, SinchError error);

    /** The client's own log lines (android.util.Log levels). */
    default void onLogMessage(int level, String area, String message) {
    }
}
