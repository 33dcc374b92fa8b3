package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.db.DatabaseHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;
import com.brinovik.app.android.utils.Constants;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/** Another user of a room, on his own socket, emitting the protocol's events as his app would. */
final class Peer {

    private static final String[] EVENTS = {"addgroup", "checkcode", "chatsend_v2", "updatecode", "deletecode",
            "groupmembers", "setIsAdmin", "removemember", "removeMemberAdmin", "exitroom", "groupdelete", "newmember", "groupdetails"};

    final String userId;
    private final Socket socket;
    /** The last payload of each event this user received. */
    final Map<String, JSONObject> got = new ConcurrentHashMap<>();

    Peer(String userId) throws Exception {
        this.userId = userId;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        socket = IO.socket(Constants.SERVER_URL, options);
        for (final String event : EVENTS) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    got.put(event, (JSONObject) args[0]);
                }
            });
        }
        socket.connect();
        Backend.waitFor(socket::connected);
    }

    /** Emits the event as this user and returns the reply event's payload. */
    JSONObject ask(String event, JSONObject payload, String reply) throws Exception {
        got.remove(reply);
        socket.emit(event, payload.put("user_id", userId));
        Backend.waitFor(() -> got.containsKey(reply));
        return got.get(reply);
    }

    /** A new room of this user; returns its room object (with its fresh 25-second code). */
    JSONObject createRoom(String title) throws Exception {
        return ask("addGroup", new JSONObject().put("title", title), "addgroup").getJSONObject("data");
    }

    JSONObject join(String code) throws Exception {
        return ask("checkCode", new JSONObject().put("code", code), "checkcode");
    }

    JSONObject say(String groupId, String text) throws Exception {
        return ask("chatSend_V2", new JSONObject().put("group_id", groupId).put("message", text)
                .put("message_type", "0").put("tempChatId", String.valueOf(System.nanoTime())), "chatsend_v2");
    }

    /** An image message whose file is then uploaded as the sender's app does (/save_file). */
    void sendImage(String groupId, String name, byte[] bytes) throws Exception {
        String chatId = ask("chatImageSend2V2", new JSONObject().put("group_id", groupId).put("message", "Image")
                .put("message_type", "1").put("image_name", name).put("thumb_name", "64*64" + name)
                .put("tempChatId", String.valueOf(System.nanoTime())), "chatsend_v2").getJSONObject("data").getString("_id");
        String boundary = "----" + System.nanoTime();
        HttpURLConnection http = (HttpURLConnection) new URL(Constants.SERVER_URL + "save_file").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"chat_id\"\r\n\r\n" + chatId + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"profileimage\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        assertEquals(0, new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("error"));
    }

    /**
     * A fresh app process with no one signed in (the static database helper goes with the process),
     * storage and camera already granted.
     */
    static void freshProcess() {
        Backend.bindSinchService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.mInstance = null;
        GroupActivity.isUpdateRoom = false;
    }

    /** Starts the app from its launcher as the current user and opens the rooms list it routes to. */
    static GroupActivity openRoomsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GroupActivity.class, next).setup().get();
    }

    void close() {
        socket.off();
        socket.disconnect();
    }
}
