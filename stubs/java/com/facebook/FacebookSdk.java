// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): keeps the application
// context for the other parts.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookSdk {

    private static Context applicationContext;

    @Deprecated
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The signed-in account's profile and access token are kept here. */
    static SharedPreferences prefs() {
        return applicationContext.getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE);
    }
}
