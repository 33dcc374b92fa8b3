/*
 * Binds each subclass activity to SinchService as soon as it is created, and stores the binder as
 * a SinchServiceInterface. Subclasses learn that the binder has arrived through the no-argument
 * onServiceConnected hook and read it with getSinchServiceInterface. That value is null before the
 * connection and again after a disconnect. The class also wraps a network check and shows the "no
 * internet" alert, at most one copy at a time; dismissDialog closes it.
 */
package com.brinovik.app.android.base;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.brinovik.app.android.R;
import com.brinovik.app.android.sinch.SinchService;
import com.brinovik.app.android.utils.NetwrokAvailability;

/**
 * Base of the signed-in screens: binds the calling service and shows the "no internet" message.
 */
public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {

    private SinchService.SinchServiceInterface mSinchServiceInterface;
    private AlertDialog noInternetDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is made on the application context, not the activity, so it is not tied to
        // this activity's lifecycle. BIND_AUTO_CREATE creates the service if it is not already
        // running.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Only a connection whose component class is SinchService is taken. Any other component is
        // ignored, and the subclass hook is not called.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            // The cast assumes that SinchService returns a binder implementing
            // SinchServiceInterface.
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = null;
        }
    }

    /**
     * Runs after the field has been set, so an override can use getSinchServiceInterface right
     * away.
     */
    protected void onServiceConnected() {
        // for subclasses
    }

    protected SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }

    public static boolean isConnection(Context context) {
        return NetwrokAvailability.isAvailable(context);
    }

    protected void handleNoInternetConnection() {
        // No alert is shown while the activity is finishing, and a second copy is never stacked on
        // one that is still visible.
        if (isFinishing() || (noInternetDialog != null && noInternetDialog.isShowing())) {
            return;
        }
        // The OK button has no listener, so tapping it only closes the alert. The field keeps the
        // last alert so that later calls can check isShowing.
        noInternetDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_error_title)
                .setMessage(R.string.error_internet)
                .setPositiveButton(R.string.ok_text, null)
                .show();
    }

    protected void dismissDialog() {
        // Does nothing when no alert was ever built or when it is already closed.
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }
}
