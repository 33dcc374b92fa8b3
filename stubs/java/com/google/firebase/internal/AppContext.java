// Stand-in part shared by the Firebase stand-ins (sign-in and push hosts that cannot run here):
// their entry points take no Context, so the running application is looked up once.
package com.google.firebase.internal;

import android.content.Context;

public class AppContext {

    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
