package com.brinovik.app.android.utils;

/**
 * The choice made in a delete-message dialog (UIUtils.openDeleteDialogEveryone/Single). Callers
 * override the choices they offer.
 */
public class DialogResponse {

    public void onDeleteSingle(String type) {
    }

    public void onDeleteEveryOne(String type) {
    }
}
