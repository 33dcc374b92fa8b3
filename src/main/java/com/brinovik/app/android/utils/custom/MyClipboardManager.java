/*
 * Puts the given text on the system clipboard as plain text labelled "message"; it returns true
 * whenever the call completes without throwing.
 */
package com.brinovik.app.android.utils.custom;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class MyClipboardManager {

    public boolean copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
        return true;
    }
}
