// Stand-in for Nammu (pl.tajchert.nammu, not served by any registry): asks for runtime permissions
// and answers through a callback, once the activity forwards onRequestPermissionsResult here.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public class Nammu {

    private static final int FIRST_REQUEST_CODE = 0x7A00;
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequest;

    /** A screen starting up drops requests left by an earlier screen; nothing can answer them now. */
    public static void init(Context context) {
        pending.clear();
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        askForPermission(activity, new String[]{permission}, callback);
    }

    /** Answers at once when everything is granted already, otherwise asks the user. */
    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.permissionGranted();
            return;
        }
        int requestCode = FIRST_REQUEST_CODE + (nextRequest++ & 0xFF);
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
