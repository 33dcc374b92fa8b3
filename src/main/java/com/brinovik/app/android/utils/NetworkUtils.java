package com.brinovik.app.android.utils;

import android.content.Context;

/**
 * Singleton entry to the connectivity rule. It only reads the network state, so it is safe on the
 * main thread.
 */
public class NetworkUtils {

    private static NetworkUtils instance;

    private NetworkUtils() {
    }

    public static synchronized NetworkUtils getInstance() {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    public boolean isNetworkAvailableFunctional(Context context) {
        return NetwrokAvailability.isAvailable(context);
    }
}
