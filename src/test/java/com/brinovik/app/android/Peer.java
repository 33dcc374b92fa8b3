package com.brinovik.app.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brinovik.app.android.activities.GroupActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.utils.Constants;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import io.socket.client.IO;
import io.socket.client.Socket;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Another user (or this user on another device), on his own socket, emitting the protocol's events as his app would. */
public final class Peer {

    private static final String[] EVENTS = {"addgroup", "checkcode", "chatsend_v2", "updatecode", "deletecode", "groupmembers",
            "setIsAdmin", "removemember", "removeMemberAdmin", "exitroom", "groupdelete", "newmember", "groupdetails",
            "setchangeReadCountV2", "deletechatV2", "getudpateDeliverV2"};

    public final String userId;
    public final Socket socket;
    /** The push token of this user's phone, sent with his messages. */
    public String token;
    /** The last payload of each event this user received. */
    public final Map<String, JSONObject> got = new ConcurrentHashMap<>();
    /** Every event this user received, in order, with its payload. */
    private final List<String> names = new ArrayList<>();
    private final List<JSONObject> payloads = new ArrayList<>();

    public Peer(String userId) throws Exception {
        this.userId = userId;
        token = "phone-of-" + userId;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        socket = IO.socket(Constants.SERVER_URL, options);
        for (final String event : EVENTS) {
            socket.on(event, args -> {
                synchronized (names) {
                    names.add(event);
                    payloads.add((JSONObject) args[0]);
                }
                got.put(event, (JSONObject) args[0]);
            });
        }
        socket.connect();
        Backend.waitFor(socket::connected);
    }

    /** How many payloads of the event this user received. */
    public int count(String event) {
        synchronized (names) {
            int n = 0;
            for (String name : names) {
                if (name.equals(event)) n++;
            }
            return n;
        }
    }

    /** The n-th (from 0) payload of the event this user received, or null. */
    public JSONObject event(String event, int n) {
        synchronized (names) {
            for (int i = 0, k = 0; i < names.size(); i++) {
                if (names.get(i).equals(event) && k++ == n) return payloads.get(i);
            }
            return null;
        }
    }

    /** Emits the event as this user and returns the next payload of the reply event. */
    public JSONObject ask(String event, JSONObject payload, String reply) throws Exception {
        int n = count(reply);
        socket.emit(event, payload.put("user_id", userId));
        Backend.waitFor(() -> count(reply) > n);
        return event(reply, n);
    }

    /** A new room of this user, which the members given join by its code; returns its room object (with its 25-second code). */
    public JSONObject createRoom(String title, Peer... members) throws Exception {
        JSONObject room = ask("addGroup", new JSONObject().put("title", title), "addgroup").getJSONObject("data");
        for (Peer member : members) {
            member.join(room.getString("code"));
        }
        return room;
    }

    public JSONObject join(String code) throws Exception {
        return ask("checkCode", new JSONObject().put("code", code), "checkcode");
    }

    /** A text from this user's phone; returns the message as the server hands it out. */
    public JSONObject say(String groupId, String text) throws Exception {
        return ask("chatSend_V2", new JSONObject().put("group_id", groupId).put("message", text).put("message_type", "0")
                .put("fcmToken", token).put("tempChatId", String.valueOf(System.nanoTime())), "chatsend_v2").getJSONObject("data");
    }

    /** A file message: its thumbnail over the socket, then the file uploaded as the sender's app does (/save_file). */
    public void sendFile(String groupId, String name, byte[] bytes) throws Exception {
        upload(startFile(groupId, name, bytes), name, bytes);
    }

    /** A file message's thumbnail over the socket; returns the message's id, whose file is not uploaded yet. */
    public String startFile(String groupId, String name, byte[] bytes) throws Exception {
        return ask("chatImageSend2V2", new JSONObject().put("group_id", groupId).put("message", "File").put("message_type", "1")
                .put("image_name", name).put("image", "").put("thumb_name", "64*64" + name + ".jpg").put("thumb_image", bytes)
                .put("check", "/" + userId + "/" + name).put("fcmToken", token).put("tempChatId", String.valueOf(System.nanoTime())),
                "chatsend_v2").getJSONObject("data").getString("_id");
    }

    public void upload(String chatId, String name, byte[] bytes) throws Exception {
        assertEquals(0, post("save_file", "chat_id", chatId, "fcmToken", token, name, bytes).getInt("error"));
    }

    /** A multipart POST to a route of the chat server: field, value pairs; a byte[] value is the file (field profileimage) of that name. */
    public static JSONObject post(String route, Object... parts) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < parts.length; i += 2) {
            if (parts[i + 1] instanceof byte[]) {
                body.addFormDataPart("profileimage", (String) parts[i], RequestBody.create(null, (byte[]) parts[i + 1]));
            } else {
                body.addFormDataPart((String) parts[i], (String) parts[i + 1]);
            }
        }
        Request request = new Request.Builder().url(Constants.SERVER_URL + route).post(body.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /**
     * A fresh app process with no one signed in (the static database helper goes with the process),
     * storage and camera already granted.
     */
    public static void freshProcess() {
        Backend.bindSinchService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.mInstance = null;
        GroupActivity.isUpdateRoom = false;
    }

    /** Starts the app from its launcher as the current user and opens the rooms list it routes to. */
    public static GroupActivity openRoomsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        return Robolectric.buildActivity(GroupActivity.class, Backend.next(GroupActivity.class)).setup().get();
    }

    public void close() {
        socket.off();
        socket.disconnect();
    }
}
