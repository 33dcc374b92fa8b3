// Stand-in for Firebase Auth (sign-in host; not served by any registry): the signed-in user is kept
// in the app's SharedPreferences, so a sign-in lasts until signOut, across restarts as with the host.
// The FirebaseUI stand-in signs users in by phone number.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.internal.AppContext;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final String KEY_PHONE = "phone_number";

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return prefs().contains(KEY_PHONE) ? new FirebaseUser() : null;
    }

    /** Signs in the account of a verified phone number. */
    public void signInWithPhoneNumber(String phoneNumber) {
        prefs().edit().putString(KEY_PHONE, phoneNumber).apply();
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
    }
}
