/*
 * Shows a room's title and member list and lets the user act on members through events on the
 * shared application socket. The room id, the user's own id and the GroupDetail come from the
 * launching intent under details_room_id, userID and GroupDetails. onResume registers the three
 * listeners and then asks for the members, so the list reloads each time the screen comes back;
 * onPause removes the listeners. Member actions go out through emit. The setIsAdmin and
 * removeMemberAdmin replies trigger another groupMembers request, and that reply replaces the
 * contents of the list shared with the adapter.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.ListDataAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.GroupMemberList.GroupMember;
import com.brinovik.app.android.network.Preferences;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Room info: the members (make or remove admin, remove, call) and the room's media.
 */
public class GroupInfoDetails extends Activity {

    private static final String TAG = GroupInfoDetails.class.getSimpleName();

    private Socket mSocket;
    private String groupID;
    private String userID;
    private GroupDetail groupDetail;
    /**
     * The adapter is built with this very instance, so the list is cleared and refilled in place
     * rather than reassigned.
     */
    private List<GroupMember> members = new ArrayList<>();
    private ListDataAdapter adapter;

    /**
     * Gson parses the data array into GroupMember objects on the socket thread. The list, the
     * preferences and the adapter are touched only inside the UI-thread runnable.
     */
    private Emitter.Listener groupMembers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            Log.e(TAG, "groupmembers Json :" + jsonObject.toString());
            try {
                if (jsonObject.getInt("error") == 0) {
                    // getJSONArray throws if data is missing or not an array. The exception is
                    // printed and the shown list stays as it was.
                    final List<GroupMember> list = new Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                            new TypeToken<List<GroupMember>>() {
                            }.getType());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Counts members whose admin status is 1. For example, a reply with
                            // three members of status 1, 0 and 1 stores 2.
                            int adminCount = 0;
                            for (GroupMember member : list) {
                                if (member.getAdminStatus() == 1) {
                                    adminCount++;
                                }
                            }
                            // The adapter offers make-admin while this count is at most 9.
                            Preferences.setValue(GroupInfoDetails.this, Constants.ADMIN_COUNT, adminCount);
                            // Clearing, refilling and notifying all happen in one UI-thread
                            // runnable, so the adapter is told about the new contents right after
                            // they are complete.
                            members.clear();
                            members.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * setIsAdmin (to the room's members) and removeMemberAdmin (to the remover) both reload the
     * list on success and show the server's message otherwise.
     */
    private Emitter.Listener memberChanged = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject jsonObject = (JSONObject) args[0];
            Log.e(TAG, "member changed Json :" + jsonObject.toString());
            try {
                // Safe to call from the socket thread here, since getMembers only builds JSON and
                // emits.
                if (jsonObject.getInt("error") == 0) {
                    getMembers();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GroupInfoDetails.this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.GroupInfoDetails));

        groupID = getIntent().getStringExtra("details_room_id");
        userID = getIntent().getStringExtra("userID");
        // groupDetail must be present, because its title, creator and admin status are read
        // straight away in onCreate.
        groupDetail = (GroupDetail) getIntent().getSerializableExtra("GroupDetails");

        TextView tvTitle = findViewById(R.id.tv_info_title);
        tvTitle.setText(groupDetail.getTitle());

        findViewById(R.id.tv_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfoDetails.this, MediaFileActivity.class);
                // The media screen receives the room id under COME_FROM.
                intent.putExtra("COME_FROM", groupID);
                startActivity(intent);
            }
        });

        // Besides the callbacks, the adapter is given the room's creator and groupDetail's admin
        // status.
        adapter = new ListDataAdapter(this, members, groupDetail.getCreator(), new ListDataAdapter.OnKickListener() {
            @Override
            public void onKick(int position) {
                // Kick passes a position into members, so it is looked up in the list as currently
                // shown.
                removeMember(members.get(position).getUserId());
            }

            @Override
            public void onPhoneCall(GroupMember member) {
                Intent intent = new Intent(GroupInfoDetails.this, CallActivity.class);
                // The caller is the user id from the intent, and the recipient is the tapped
                // member.
                intent.putExtra("callerId", userID);
                intent.putExtra("recipientId", member.getUserId());
                startActivity(intent);
            }

            @Override
            public void onMakeAdmin(String userId, int position, int role) {
                JSONObject obj = new JSONObject();
                try {
                    obj.accumulate("group_id", groupID);
                    obj.accumulate("user_id", userID);
                    obj.accumulate("member_id", userId);
                    // role is sent unchanged as admin_status. The request event is setAdmin, while
                    // the reply this screen listens for is setIsAdmin.
                    obj.accumulate("admin_status", role);
                    emit("setAdmin", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDelete(String userId, int position) {
                // Delete and kick both end in the same removeMember request; delete passes an id,
                // kick passes a position.
                removeMember(userId);
            }
        }, groupDetail.getAdminStatus());
        ((ListView) findViewById(R.id.lv_members)).setAdapter(adapter);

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
        mSocket.on("groupmembers", groupMembers);
        mSocket.on("setIsAdmin", memberChanged);
        mSocket.on("removeMemberAdmin", memberChanged);
        // Requested after the listeners are attached, so the groupmembers reply cannot arrive
        // before groupMembers is registered.
        getMembers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSocket.off("groupmembers", groupMembers);
        mSocket.off("setIsAdmin", memberChanged);
        mSocket.off("removeMemberAdmin", memberChanged);
    }

    /**
     * Unlike emit below, this skips the connected check and the error toast.
     */
    private void getMembers() {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("group_id", groupID);
            obj.accumulate("user_id", userID);
            // Sent even before the socket is connected: the client buffers it until it is.
            mSocket.emit("groupMembers", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the room, the acting user and the member to remove. The remover's reply is handled by
     * memberChanged under removeMemberAdmin.
     */
    private void removeMember(String memberId) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("group_id", groupID);
            obj.accumulate("user_id", userID);
            obj.accumulate("member_id", memberId);
            emit("removeMember", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits only while the socket is connected. Otherwise the request is dropped, a
     * connection-error toast shows, and the user has to try again.
     */
    private void emit(String event, JSONObject obj) {
        if (mSocket != null && mSocket.connected()) {
            mSocket.emit(event, obj);
        } else {
            Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
        }
    }
}
