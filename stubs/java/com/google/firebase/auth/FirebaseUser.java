// Stand-in for Firebase Auth (sign-in host; not served by any registry): the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
}
