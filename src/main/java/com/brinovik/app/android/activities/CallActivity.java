/*
 * Places and answers one-to-one voice calls through the Sinch SDK. onCreate builds and starts a
 * SinchClient registered as the intent's callerId and hooks an incoming-call listener, while the
 * single button calls recipientId when idle and hangs up otherwise. The call field marks whether a
 * call is on: it is set when a call is placed or answered and cleared by onCallEnded, which also
 * resets the button, the state label and the volume stream. onDestroy terminates the client.
 */
package com.brinovik.app.android.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;
import com.brinovik.app.android.R;

import java.util.List;

public class CallActivity extends AppCompatActivity {

    /**
     * Credentials and environment host handed to the Sinch client builder.
     */
    private static final String APP_KEY = "YOUR_SINCH_APP_KEY";
    private static final String APP_SECRET = "YOUR_SINCH_APP_SECRET";
    private static final String ENVIRONMENT = "sandbox.sinch.com";

    private String callerId;
    private String recipientId;
    private SinchClient sinchClient;
    private Call call;
    private Button button;
    private TextView callState;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call);

        Intent intent = getIntent();
        callerId = intent.getStringExtra("callerId");
        recipientId = intent.getStringExtra("recipientId");
        // The client is registered under the caller's id and given calling support and listening
        // on its active connection before start is called.
        sinchClient = Sinch.getSinchClientBuilder().context(this).userId(callerId)
                .applicationKey(APP_KEY)
                .applicationSecret(APP_SECRET)
                .environmentHost(ENVIRONMENT).build();
        sinchClient.setSupportCalling(true);
        sinchClient.startListeningOnActiveConnection();
        sinchClient.start();
        sinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());

        button = findViewById(R.id.button);
        callState = findViewById(R.id.callState);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no current call the button places one; otherwise it hangs up, and the label
                // returns to Call only once onCallEnded runs.
                if (call == null) {
                    call = sinchClient.getCallClient().callUser(recipientId);
                    call.addCallListener(new SinchCallListener());
                    button.setText("Hang Up");
                } else {
                    call.hangup();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The client lives only as long as this screen; a new one is built in each onCreate.
        sinchClient.terminate();
        super.onDestroy();
    }

    private class SinchCallClientListener implements CallClientListener {
        @Override
        public void onIncomingCall(CallClient callClient, Call incomingCall) {
            // Taken only from the user this screen was opened for (the incoming call screen opens it so
            // for the caller it answers) and while no call is on; any other call finds the user busy.
            if (call != null || !incomingCall.getRemoteUserId().equals(recipientId)) {
                incomingCall.hangup();
                return;
            }
            // Storing the call first makes any later incoming call fail the busy check above.
            call = incomingCall;
            Toast.makeText(CallActivity.this, "incoming call", Toast.LENGTH_SHORT).show();
            call.answer();
            call.addCallListener(new SinchCallListener());
            button.setText("Hang Up");
        }
    }

    private class SinchCallListener implements CallListener {

        @Override
        public void onCallEnded(Call call) {
            // The parameter shadows the field, so the field is cleared through CallActivity.this,
            // letting the button place a new call.
            CallActivity.this.call = null;
            call.getDetails().getError();
            button.setText("Call");
            callState.setText("");
            // Volume keys return to the default stream after the call; while connected they
            // control the voice-call stream.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }

        @Override
        public void onCallEstablished(Call call) {
            callState.setText("connected");
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        @Override
        public void onCallProgressing(Call call) {
            callState.setText("ringing");
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    }
}
