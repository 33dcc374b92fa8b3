/*
 * Registers itself for connectivity broadcasts in bind and removes itself in unbind, so each bind
 * needs a matching unbind on the same context. On every broadcast it asks NetwrokAvailability for
 * the current state and calls the listener's available or unavailable method. Broadcasts that
 * arrive while no listener is set are ignored.
 */
package com.brinovik.app.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells its listener about connectivity changes while bound. CONNECTIVITY_ACTION is sticky, so the
 * listener also hears the current state right after bind.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private OnNetworkAvailableListener listener;

    public ConnectivityReceiver(Context context) {
    }

    public void bind(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unbind(Context context) {
        context.unregisterReceiver(this);
    }

    /**
     * Can be set before or after bind, but a broadcast that arrives while it is null is dropped,
     * including the sticky one delivered at bind.
     */
    public void setOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        // The intent's contents are not read; the state is queried fresh on each broadcast.
        if (NetwrokAvailability.isAvailable(context)) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkUnavailable();
        }
    }

    public interface OnNetworkAvailableListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}
