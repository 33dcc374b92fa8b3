// Stand-in for Firebase Auth (sign-in host; not served by any registry): the signed-in user is kept
// in the app's SharedPreferences, so a sign-in lasts until signOut, across restarts as with the host.
// The FirebaseUI stand-in signs users in by phone number.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.internal.AppContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final String KEY_UID = "uid";
    private static final String KEY_PHONE = "phone_number";

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString(KEY_UID, null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString(KEY_PHONE, null));
    }

    /** Signs in the account of a verified phone number; one number always has the same uid. */
    public FirebaseUser signInWithPhoneNumber(String phoneNumber) {
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        prefs().edit().putString(KEY_UID, uid).putString(KEY_PHONE, phoneNumber).apply();
        return new FirebaseUser(uid, phoneNumber);
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
    }
}
