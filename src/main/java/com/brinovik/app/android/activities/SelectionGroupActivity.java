/*
 * Lets the signed-in user create a room or join one by code, talking to the chat server over the
 * shared socket. createRoom sends addGroup, and the addgroup reply opens ActivityCode25s with the
 * raw reply. joinRoom sends checkCode; a checkcode reply that carries the room and its messages
 * stores both in the user's local database and then opens StartChatActivity. When EXTRA_ROOM_ID is
 * passed in, the title field is hidden and the create button forwards to GenerateCodeActivity
 * instead. Listeners are active only between onResume and onPause, and server errors show the
 * reply's message as a toast.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Create a room (its 25-second code is then shown by ActivityCode25s) or join a room with a code.
 * Opened from a chat (EXTRA_ROOM_ID set), the create action asks for a new code of that room
 * instead.
 */
public class SelectionGroupActivity extends Activity {

    /**
     * Key shared with GenerateCodeActivity, which reads the room id forwarded by openGenerateCode
     * with it.
     */
    public static final String EXTRA_ROOM_ID = "room_id";
    private static final String TAG = SelectionGroupActivity.class.getSimpleName();
    /** Members allowed to write in a new room (see limit_25pers). */
    private static final int GROUP_USER_LIMIT = 25;

    private Socket mSocket;
    private PUser user;
    private DatabaseHelper dataSource;
    /**
     * A non-null value switches this screen to new-code mode for that room.
     */
    private String roomID;
    private EditText etTitle;
    private EditText etCode;

    /**
     * Called on the socket thread. Starting the next screen is posted to the UI thread, and
     * showMessage posts its own toast.
     */
    private Emitter.Listener addGroup = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject jsonObject = (JSONObject) args[0];
            Log.e(TAG, "addgroup Json :" + jsonObject.toString());
            try {
                if (jsonObject.getInt("error") == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SelectionGroupActivity.this, ActivityCode25s.class);
                            // Only the whole reply is passed, under CREATEROOM, with no room id,
                            // unlike the GenerateCodeActivity path.
                            intent.putExtra("CREATEROOM", jsonObject.toString());
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    showMessage(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener checkCode = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            Log.e(TAG, "checkcode Json :" + jsonObject.toString());
            try {
                if (jsonObject.getInt("error") == 0) {
                    // Members of a room get a checkcode with the room when someone joins it; only
                    // the joiner's reply carries the room's latest messages as well.
                    JSONObject data = jsonObject.optJSONObject("data");
                    // For example, a reply whose data holds an inner data array opens the room.
                    // One whose data has no data key is ignored with no message.
                    if (data != null && data.has("data")) {
                        // The outer data object itself maps to the GroupDetail, and its inner data
                        // array is what getData returns in openJoinedRoom.
                        final GroupDetail groupDetail = new Gson().fromJson(data.toString(), GroupDetail.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openJoinedRoom(groupDetail);
                            }
                        });
                    }
                } else {
                    showMessage(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_group);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.SelectionGroupActivity));

        user = (PUser) ParseUser.getCurrentUser();
        // Each Parse user gets its own database file named after the user's object id, so a
        // signed-in user is needed here.
        dataSource = DatabaseHelper.getInstance(this, "Brinovik_" + user.getObjectId() + ".db");

        roomID = getIntent().getStringExtra(EXTRA_ROOM_ID);

        etTitle = findViewById(R.id.et_room_title);
        etCode = findViewById(R.id.et_room_code);
        TextView tvCreate = findViewById(R.id.tv_create_room);
        TextView tvJoin = findViewById(R.id.tv_join_room);

        // In new-code mode the title is not used, so its field is hidden and the create button is
        // relabelled.
        if (roomID != null) {
            etTitle.setVisibility(View.GONE);
            tvCreate.setText(getString(R.string.new_room_code));
        }

        tvCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roomID != null) {
                    openGenerateCode();
                } else {
                    createRoom();
                }
            }
        });

        tvJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinRoom();
            }
        });

        mSocket = ByTextoApplication.getAppInstance().getSocket();
        mSocket.connect();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same pairing as in the other screens: added on resume, removed on pause, so replies
        // reach only the visible screen.
        mSocket.on("addgroup", addGroup);
        mSocket.on("checkcode", checkCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSocket.off("addgroup", addGroup);
        mSocket.off("checkcode", checkCode);
    }

    private void createRoom() {
        String title = etTitle.getText().toString().trim();
        // A title of only spaces trims to empty and is refused before anything is sent.
        if (title.isEmpty()) {
            Toast.makeText(this, getString(R.string.all_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", user.getObjectId());
            obj.accumulate("title", title);
            obj.accumulate("room_description", "");
            obj.accumulate("group_image", "");
            // Every room created here asks for 25 members and code type "1", the 25-second code.
            obj.accumulate("group_user_limit", GROUP_USER_LIMIT);
            obj.accumulate("code_type", "1");
            emit("addGroup", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void joinRoom() {
        // Only trimmed and checked for emptiness. The server decides whether the code is valid,
        // and an error reply shows its message.
        String code = etCode.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.all_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", user.getObjectId());
            obj.accumulate("code", code);
            emit("checkCode", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void emit(String event, JSONObject obj) {
        if (mSocket != null && mSocket.connected()) {
            mSocket.emit(event, obj);
        } else {
            Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The joined room is stored like ActivityCode25s stores a new one, then its chat opens.
     */
    private void openJoinedRoom(GroupDetail groupDetail) {
        // A freshly joined room starts with no unread messages.
        groupDetail.setUnreadMsg("0");
        dataSource.insertUpdateGroup(groupDetail);
        for (MessageChat chat : groupDetail.getData()) {
            // Only messages whose isDeleted is "0" are saved. Each one's date key comes from its
            // creation time, and the last argument is 1 or 0 following the user's auto-save-photos
            // setting.
            if ("0".equals(chat.getIsDeleted())) {
                dataSource.addChatMessage(String.valueOf(Utils.getMessageDate(chat.getCreatedAt())), chat, 1, user.getAutoSavePhotos() ? 1 : 0);
            }
        }
        // Static field on GroupActivity, so the false value persists after this screen finishes.
        GroupActivity.isUpdateRoom = false;

        Intent intent = new Intent(this, StartChatActivity.class);
        intent.putExtra("room_id", groupDetail.getGroupId());
        intent.putExtra("GROUP_CODE", groupDetail.getCode());
        intent.putExtra("SelectPos", "-1");
        intent.putExtra("GroupDetails", groupDetail);
        intent.putExtra("isFirstTime", true);
        startActivity(intent);
        // Finishing keeps the join form out of the back stack, so back from the chat does not
        // return here.
        finish();
    }

    /**
     * From a chat: the code choice of GenerateCodeActivity for that room.
     */
    private void openGenerateCode() {
        Intent intent = new Intent(this, GenerateCodeActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomID);
        startActivity(intent);
        finish();
    }

    /**
     * Posts to the UI thread because every caller is a socket listener. A reply with no message
     * key gives an empty toast, since optString falls back to "".
     */
    private void showMessage(final JSONObject jsonObject) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectionGroupActivity.this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
            }
        });
    }
}
