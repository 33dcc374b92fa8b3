/*
 * Walks the extras of each received broadcast and reads every value without storing, forwarding or
 * returning any of them; a broadcast with no extras is skipped. It does nothing else.
 */
package com.brinovik.app.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives Firebase data broadcasts and reads their extras.
 */

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

    private final String TAG = "FirebaseDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
            }
        }
    }
}
