/*
 * Bound service that owns one calling client and exposes it through the SinchServiceInterface
 * binder. startClient builds and starts the client only when none exists, and saves the user name
 * in preferences so a later push can start it again for that user. Client callbacks report success
 * or failure to the optional StartFailedListener, and a failed client is terminated and dropped so
 * that the next start builds a new one. Each incoming call opens IncomingCallScreenActivity with
 * the call id, and onDestroy terminates a started client.
 */
package com.brinovik.app.android.sinch;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

import java.util.Map;

/**
 * Keeps the signed-in user's calling client. Call pushes are relayed to it; an incoming call opens
 * {@link IncomingCallScreenActivity}.
 */
public class SinchService extends Service {

    private static final String TAG = SinchService.class.getSimpleName();
    private static final String APP_KEY = "YOUR_SINCH_APP_KEY";
    private static final String APP_SECRET = "YOUR_SINCH_APP_SECRET";
    private static final String ENVIRONMENT = "sandbox.sinch.com";

    /**
     * Intent extra key under which onIncomingCall passes the call id to
     * IncomingCallScreenActivity.
     */
    public static final String CALL_ID = "CALL_ID";

    /**
     * The binder returned by onBind; every bound caller gets this same instance.
     */
    private SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
    /**
     * Null before the first start and again after onClientFailed; binder methods either check it
     * or go through start.
     */
    private SinchClient mSinchClient;
    /**
     * Optional, and the last listener set replaces the previous one; callbacks skip it while it is
     * null.
     */
    private StartFailedListener mListener;

    @Override
    public IBinder onBind(Intent intent) {
        return mSinchServiceInterface;
    }

    @Override
    public void onDestroy() {
        // terminate is called only when the client reports itself started.
        if (mSinchClient != null && mSinchClient.isStarted()) {
            mSinchClient.terminate();
        }
        super.onDestroy();
    }

    /**
     * Returns without effect when a client already exists, so a later call with another user name
     * keeps the existing client.
     */
    private void start(String userName) {
        if (mSinchClient == null) {
            // Saved before the client is built, so relayRemotePushNotificationPayload can start a
            // client for this user when none exists.
            getSharedPreferences("Sinch", MODE_PRIVATE).edit().putString("Username", userName).apply();
            mSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(userName)
                    .applicationKey(APP_KEY)
                    .applicationSecret(APP_SECRET)
                    .environmentHost(ENVIRONMENT).build();
            mSinchClient.setSupportCalling(true);
            mSinchClient.startListeningOnActiveConnection();
            // Both listeners are attached before start(), so the started and failed callbacks of
            // this start reach them.
            mSinchClient.addSinchClientListener(new MySinchClientListener());
            mSinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
            mSinchClient.start();
        }
    }

    /**
     * True only for a client that exists and has finished starting.
     */
    private boolean isStarted() {
        return mSinchClient != null && mSinchClient.isStarted();
    }

    public class SinchServiceInterface extends Binder {

        public boolean isStarted() {
            return SinchService.this.isStarted();
        }

        public void startClient(String userName) {
            start(userName);
        }

        public void setStartListener(StartFailedListener listener) {
            mListener = listener;
        }

        public Call getCall(String callId) {
            // Null while no client exists.
            return mSinchClient == null ? null : mSinchClient.getCallClient().getCall(callId);
        }

        /** Hands a call push to the client, starting it first for the user kept at sign-in. */
        public void relayRemotePushNotificationPayload(Map payload) {
            if (mSinchClient == null) {
                // The empty default means startClient never saved a user name, so no client can be
                // started for the push.
                String userName = getSharedPreferences("Sinch", MODE_PRIVATE).getString("Username", "");
                if (userName.isEmpty()) {
                    Log.e(TAG, "Push received but no user to start the client for");
                    return;
                }
                start(userName);
            }
            // start() assigns mSinchClient before it returns, so the client is non-null when this
            // line is reached.
            mSinchClient.relayRemotePushNotificationPayload(payload);
        }
    }

    public interface StartFailedListener {

        void onStartFailed(SinchError error);

        void onStarted();
    }

    private class MySinchClientListener implements SinchClientListener {

        @Override
        public void onClientFailed(SinchClient client, SinchError error) {
            // The listener hears about the failure before the client is terminated and dropped.
            if (mListener != null) {
                mListener.onStartFailed(error);
            }
            // Terminating and then clearing the field lets the next start build a fresh client
            // instead of returning early.
            mSinchClient.terminate();
            mSinchClient = null;
        }

        @Override
        public void onClientStarted(SinchClient client) {
            Log.d(TAG, "SinchClient started");
            if (mListener != null) {
                mListener.onStarted();
            }
        }

        @Override
        public void onClientStopped(SinchClient client) {
            Log.d(TAG, "SinchClient stopped");
        }

        @Override
        public void onLogMessage(int level, String area, String message) {
            // Sends the client's log messages to logcat, with the area as the tag.
            Log.d(area, message);
        }
    }

    private class SinchCallClientListener implements CallClientListener {

        @Override
        public void onIncomingCall(CallClient callClient, Call call) {
            Log.d(TAG, "Incoming call from " + call.getRemoteUserId());
            Intent intent = new Intent(SinchService.this, IncomingCallScreenActivity.class);
            intent.putExtra(CALL_ID, call.getCallId());
            // The activity is started from a Service rather than an Activity, so it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SinchService.this.startActivity(intent);
        }
    }
}
