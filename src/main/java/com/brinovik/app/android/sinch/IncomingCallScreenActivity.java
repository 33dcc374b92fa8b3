/*
 * Screen for a ringing call whose id arrives as the CALL_ID extra. The Call object is looked up
 * only once the calling service is connected, so both buttons check mCall for null and close the
 * screen either way. Answer starts CallActivity with the signed-in user's id and the remote user's
 * id; decline hangs up. A listener attached to the call closes the screen when the call ends.
 */
package com.brinovik.app.android.sinch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brinovik.app.android.R;
import com.brinovik.app.android.activities.CallActivity;
import com.brinovik.app.android.base.BaseActivity;
import com.parse.ParseUser;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;

/**
 * Shows a ringing call: answering opens {@link CallActivity}, which takes the call; declining ends it.
 */
public class IncomingCallScreenActivity extends BaseActivity {

    private static final String TAG = IncomingCallScreenActivity.class.getSimpleName();
    /**
     * Read from the intent in onCreate and used in onServiceConnected to look up the call.
     */
    private String mCallId;
    /**
     * Null until onServiceConnected finds the call, and it stays null when the id is unknown.
     */
    private Call mCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);
        mCallId = getIntent().getStringExtra(SinchService.CALL_ID);

        findViewById(R.id.answerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the service connects finds mCall null, and the screen then closes
                // without starting CallActivity.
                if (mCall != null) {
                    Intent intent = new Intent(IncomingCallScreenActivity.this, CallActivity.class);
                    // The caller id is the signed-in user's object id; the recipient is the remote
                    // party of this call.
                    intent.putExtra("callerId", ParseUser.getCurrentUser().getObjectId());
                    intent.putExtra("recipientId", mCall.getRemoteUserId());
                    startActivity(intent);
                }
                finish();
            }
        });
        findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCall != null) {
                    mCall.hangup();
                }
                finish();
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        // getCall returns null when the service has no client yet or the id is unknown; either way
        // the screen finishes.
        mCall = getSinchServiceInterface().getCall(mCallId);
        if (mCall != null) {
            // The listener's onCallEnded finishes this screen, so the call ending from the other
            // side also closes it.
            mCall.addCallListener(new SinchCallListener());
            ((TextView) findViewById(R.id.remoteUser)).setText(mCall.getRemoteUserId());
        } else {
            Log.e(TAG, "Started with invalid callId, aborting");
            finish();
        }
    }

    /**
     * Of its callbacks, only onCallEnded acts; the others are empty.
     */
    private class SinchCallListener implements CallListener {

        @Override
        public void onCallEnded(Call call) {
            Log.d(TAG, "Call ended");
            finish();
        }

        @Override
        public void onCallEstablished(Call call) {
        }

        @Override
        public void onCallProgressing(Call call) {
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    }
}
