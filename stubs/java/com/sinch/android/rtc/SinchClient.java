// Stand-in for the Sinch SDK (calling host; not served by any registry): a user's client. Calls
// are routed inside this process: started clients are kept by user id, a call to one of them rings
// it at once, a call to anyone else asks the caller to send a push (see CallListener); a client
// started while a call to its user rings takes that call over. Every callback is posted on the main
// looper.
package com.sinch.android.rtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SinchClient {

    private static final String TAG = "SinchClient";
    /** Started clients, by user id. */
    static final Map<String, SinchClient> started = new HashMap<>();

    final String userId;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<CallClientListener> callClientListeners = new ArrayList<>();
    /** This client's live calls, by call id. */
    final Map<String, Call> calls = new HashMap<>();
    private final List<SinchClientListener> listeners = new ArrayList<>();
    boolean supportCalling;
    private boolean isStarted;

    final CallClient callClient = new CallClient() {
        @Override
        public void addCallClientListener(CallClientListener listener) {
            callClientListeners.add(listener);
        }

        @Override
        public Call callUser(String remoteUserId) {
            if (!isStarted || !supportCalling) {
                throw new IllegalStateException("The client must be started with calling supported");
            }
            return CallSession.place(SinchClient.this, remoteUserId);
        }

        @Override
        public Call getCall(String callId) {
            return calls.get(callId);
        }
    };

    SinchClient(String userId) {
        this.userId = userId;
    }

    public void setSupportCalling(boolean supportCalling) {
        this.supportCalling = supportCalling;
    }

    /** A started client takes calls at once here; there is no separate connection to listen on. */
    public void startListeningOnActiveConnection() {
    }

    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (isStarted) {
            return;
        }
        if (userId == null || userId.isEmpty()) {
            final SinchError error = new SinchError("No user id to start the client for");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SinchClientListener listener : new ArrayList<>(listeners)) {
                        listener.onClientFailed(SinchClient.this, error);
                    }
                }
            });
            return;
        }
        isStarted = true;
        started.put(userId, this);
        log("started for " + userId);
        CallSession.takeOver(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : new ArrayList<>(listeners)) {
                    listener.onClientStarted(SinchClient.this);
                }
            }
        });
    }

    public boolean isStarted() {
        return isStarted;
    }

    public CallClient getCallClient() {
        return callClient;
    }

    /** Ends this client's calls, then stops it. */
    public void terminate() {
        if (!isStarted) {
            return;
        }
        isStarted = false;
        if (started.get(userId) == this) {
            started.remove(userId);
        }
        for (Call call : new ArrayList<>(calls.values())) {
            ((CallSession.Side) call).session().end(new SinchError("The client of " + userId + " stopped"));
        }
        log("stopped for " + userId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : new ArrayList<>(listeners)) {
                    listener.onClientStopped(SinchClient.this);
                }
            }
        });
    }

    /** Hands a call push (see SinchHelpers) to this client: the call it names rings here if still up. */
    public void relayRemotePushNotificationPayload(Map<?, ?> payload) {
        CallSession.relay(this, payload);
    }

    void log(String message) {
        Log.d(TAG, message);
        for (SinchClientListener listener : new ArrayList<>(listeners)) {
            listener.onLogMessage(Log.DEBUG, TAG, message);
        }
    }
}
