/*
 * Lets the user ask the chat server for a new code for an existing room, over the shared socket,
 * by choosing type "1" or "2" with two buttons. requestCode sends updateCode with the room id
 * (read with SelectionGroupActivity.EXTRA_ROOM_ID), the current Parse user's id and the type. It
 * stores the type in codeType only when the socket is connected. The updatecode reply goes to
 * updateCode, which is registered only between onResume and onPause and uses codeType to choose
 * between opening ActivityCode25s and just closing. The socket is connected in onCreate and never
 * disconnected here, because the application shares it.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * New code for a room: a 25-second code ("1"), shown by ActivityCode25s, or a 5-day code ("2"),
 * after which the chat shows the code itself.
 */
public class GenerateCodeActivity extends Activity {

    private static final String TAG = GenerateCodeActivity.class.getSimpleName();

    private Socket mSocket;
    private PUser user;
    private String roomID;
    /** The code type asked for, null until a button is pressed. */
    private String codeType;

    /**
     * Called on the socket's event thread, so all screen work is posted with runOnUiThread.
     * args[0] is cast straight to JSONObject.
     */
    private Emitter.Listener updateCode = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject jsonObject = (JSONObject) args[0];
            Log.e(TAG, "updatecode Json :" + jsonObject.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getInt throws JSONException if "error" is missing or not a number. The
                        // catch below only prints it, so the screen stays as it is.
                        if (jsonObject.getInt("error") == 0) {
                            // Type "1" also needs a data object in the reply. Without one, nothing
                            // happens and this screen stays open.
                            if ("1".equals(codeType) && jsonObject.optJSONObject("data") != null) {
                                // ActivityCode25s in update mode: room_id set, the room is
                                // updated instead of created.
                                Intent intent = new Intent(GenerateCodeActivity.this, ActivityCode25s.class);
                                intent.putExtra(ActivityCode25s.EXTRA_ROOM_ID, roomID);
                                // The whole reply goes as a string under CREATEROOM, the same key
                                // SelectionGroupActivity uses after addgroup.
                                intent.putExtra("CREATEROOM", jsonObject.toString());
                                startActivity(intent);
                                // Finishing here keeps this screen out of the back stack, so back
                                // from ActivityCode25s does not return to the choice.
                                finish();
                            } else if ("2".equals(codeType)) {
                                finish();
                            }
                        } else if (codeType != null) {
                            Toast.makeText(GenerateCodeActivity.this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_code);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.GenerateCodeActivity));

        // The cast to PUser works because ByTextoApplication registers PUser as the ParseUser
        // subclass. requestCode reads getObjectId from it, so a signed-in user is needed.
        user = (PUser) ParseUser.getCurrentUser();
        roomID = getIntent().getStringExtra(SelectionGroupActivity.EXTRA_ROOM_ID);

        findViewById(R.id.tv_code_25s).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode("1");
            }
        });
        findViewById(R.id.tv_code_5days).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode("2");
            }
        });

        mSocket = ByTextoApplication.getAppInstance().getSocket();
        // Connected on each create, while the listener is attached only in onResume.
        mSocket.connect();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding the listener here and removing it in onPause means replies reach only a visible
        // screen, and each resume adds exactly one listener.
        mSocket.on("updatecode", updateCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSocket.off("updatecode", updateCode);
    }

    /**
     * Emits only when the socket is connected; otherwise it shows a connection-error toast and
     * codeType keeps its previous value. For example, pressing the 5-day button while connected
     * sends code_type "2", and a later success reply just closes this screen.
     */
    private void requestCode(String type) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("group_id", roomID);
            obj.accumulate("user_id", user.getObjectId());
            obj.accumulate("code_type", type);
            if (mSocket != null && mSocket.connected()) {
                codeType = type;
                mSocket.emit("updateCode", obj);
            } else {
                Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
