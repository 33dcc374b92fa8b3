/*
 * Passes its arguments unchanged to LinearLayoutManager, so the chat list lays out its items as
 * any linear list would.
 */
package com.brinovik.app.android.utils.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The chat list's layout manager.
 */
public class ChatLayoutManager extends LinearLayoutManager {

    public ChatLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
