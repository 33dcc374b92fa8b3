// Stand-in for the Sinch SDK (calling host; not served by any registry): one call between two
// clients of this process, and its two sides.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps calls only in a static map of this process and carries no audio. Answering just moves both
 * sides to ESTABLISHED and posts onCallEstablished, whereas the Sinch SDK sets up each call
 * through its service and streams media between the devices.
 */
final class CallSession {

    /** Calls not yet ended, by call id. */
    private static final Map<String, CallSession> live = new HashMap<>();

    private final String id = UUID.randomUUID().toString();
    private final String calleeId;
    private final Side caller;
    private Side callee;

    private CallSession(SinchClient from, String calleeId) {
        this.calleeId = calleeId;
        caller = new Side(from, calleeId);
    }

    static Call place(SinchClient from, String calleeId) {
        final CallSession session = new CallSession(from, calleeId);
        live.put(session.id, session);
        from.calls.put(session.id, session.caller);
        from.log("calling " + calleeId);
        // Posted, so that listeners added right after callUser hear it.
        from.handler.post(new Runnable() {
            @Override
            public void run() {
                Side caller = session.caller;
                if (caller.state == CallState.ENDED) {
                    return;
                }
                caller.state = CallState.PROGRESSING;
                for (CallListener listener : caller.listeners()) {
                    listener.onCallProgressing(caller);
                }
                SinchClient callee = SinchClient.started.get(session.calleeId);
                if (callee != null && callee.supportCalling) {
                    session.ring(callee);
                } else {
                    // The list always holds one PushPair with no payload, unlike the Sinch SDK,
                    // whose push pairs carry the data to send. Here the sender must build the push
                    // itself: a JSON object with call_id and callee under SinchHelpers' key, which
                    // is the shape relay reads back.
                    List<PushPair> pushPairs = Collections.singletonList(new PushPair());
                    for (CallListener listener : caller.listeners()) {
                        listener.onShouldSendPushNotification(caller, pushPairs);
                    }
                }
            }
        });
        return session.caller;
    }

    static void relay(SinchClient client, Map<?, ?> payload) {
        try {
            JSONObject content = new JSONObject(String.valueOf(payload.get(SinchHelpers.PUSH_KEY)));
            CallSession session = live.get(content.getString("call_id"));
            if (!client.userId.equals(content.getString("callee"))) {
                client.log("push for another user: " + content.getString("callee"));
            } else if (session == null) {
                client.log("the pushed call is over: " + content.getString("call_id"));
            } else if (session.callee == null) {
                session.ring(client);
            }
        } catch (JSONException e) {
            client.log("not a call push: " + e.getMessage());
        }
    }

    /** A client of the callee started while the call rings on another: the call rings on it instead. */
    static void takeOver(SinchClient client) {
        for (CallSession session : live.values()) {
            Side ringing = session.callee;
            if (ringing != null && ringing.client != client && ringing.client.userId.equals(client.userId)
                    && ringing.state == CallState.INITIATING) {
                ringing.client.calls.remove(session.id);
                session.ring(client);
            }
        }
    }

    private void ring(final SinchClient client) {
        callee = new Side(client, caller.client.userId);
        client.calls.put(id, callee);
        client.log("incoming call from " + caller.client.userId);
        client.handler.post(new Runnable() {
            @Override
            public void run() {
                if (callee.state == CallState.ENDED) {
                    return;
                }
                for (CallClientListener listener : new ArrayList<>(client.callClientListeners)) {
                    listener.onIncomingCall(client.callClient, callee);
                }
            }
        });
    }

    private void establish() {
        caller.state = CallState.ESTABLISHED;
        callee.state = CallState.ESTABLISHED;
        caller.client.handler.post(new Runnable() {
            @Override
            public void run() {
                for (Side side : new Side[]{caller, callee}) {
                    for (CallListener listener : side.listeners()) {
                        listener.onCallEstablished(side);
                    }
                }
            }
        });
    }

    void end(SinchError error) {
        if (caller.state == CallState.ENDED) {
            return;
        }
        live.remove(id);
        final List<Side> sides = new ArrayList<>();
        sides.add(caller);
        if (callee != null) {
            sides.add(callee);
        }
        for (Side side : sides) {
            side.state = CallState.ENDED;
            side.error = error;
            side.client.calls.remove(id);
        }
        caller.client.handler.post(new Runnable() {
            @Override
            public void run() {
                for (Side side : sides) {
                    for (CallListener listener : side.listeners()) {
                        listener.onCallEnded(side);
                    }
                }
            }
        });
    }

    final class Side implements Call {
        final SinchClient client;
        private final String remoteUserId;
        private final List<CallListener> listeners = new ArrayList<>();
        private CallState state = CallState.INITIATING;
        private SinchError error;

        Side(SinchClient client, String remoteUserId) {
            this.client = client;
            this.remoteUserId = remoteUserId;
        }

        CallSession session() {
            return CallSession.this;
        }

        List<CallListener> listeners() {
            return new ArrayList<>(listeners);
        }

        @Override
        public String getCallId() {
            return id;
        }

        @Override
        public String getRemoteUserId() {
            return remoteUserId;
        }

        @Override
        public CallDetails getDetails() {
            return new CallDetails() {
                @Override
                public SinchError getError() {
                    return error;
                }
            };
        }

        @Override
        public void addCallListener(CallListener listener) {
            listeners.add(listener);
        }

        @Override
        public void answer() {
            if (this == callee && state == CallState.INITIATING) {
                establish();
            }
        }

        @Override
        public void hangup() {
            end(null);
        }
    }
}
