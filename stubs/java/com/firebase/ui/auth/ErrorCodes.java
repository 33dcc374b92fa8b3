// Stand-in for FirebaseUI Auth (sign-in host; its dependencies are not served by any registry): sign-in error codes.
package com.firebase.ui.auth;

public class ErrorCodes {

    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;
}
