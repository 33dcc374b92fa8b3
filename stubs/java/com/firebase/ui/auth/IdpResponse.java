// Stand-in for FirebaseUI Auth (sign-in host; its dependencies are not served by any registry): the outcome of a sign-in, carried in the
// result Intent of PhoneVerificationActivity.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private static final String EXTRA_PHONE = "com.firebase.ui.auth.phone_number";
    private static final String EXTRA_ERROR = "com.firebase.ui.auth.error_code";

    private final String phoneNumber;
    private final FirebaseUiException error;

    private IdpResponse(String phoneNumber, FirebaseUiException error) {
        this.phoneNumber = phoneNumber;
        this.error = error;
    }

    /** Null when the user backed out of the sign-in. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR)) {
            int code = resultIntent.getIntExtra(EXTRA_ERROR, ErrorCodes.UNKNOWN_ERROR);
            return new IdpResponse(null, new FirebaseUiException(code, "Sign-in failed, error code " + code));
        }
        if (resultIntent.hasExtra(EXTRA_PHONE)) {
            return new IdpResponse(resultIntent.getStringExtra(EXTRA_PHONE), null);
        }
        return null;
    }

    static Intent successIntent(String phoneNumber) {
        return new Intent().putExtra(EXTRA_PHONE, phoneNumber);
    }

    static Intent errorIntent(int errorCode) {
        return new Intent().putExtra(EXTRA_ERROR, errorCode);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
