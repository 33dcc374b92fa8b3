package com.brinovik.app.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.Constants;
import com.google.firebase.iid.FirebaseInstanceId;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Test side of a room of two: the other member made it over his own raw socket (addGroup) and this
 * device's user joined it by its code (checkCode), as stubs/server/README.md settles the events.
 */
final class Room {

    /** The push token of the other member's phone. */
    static final String OTHER_TOKEN = "other-members-phone-token";

    final PUser other;
    final PUser me;
    final String groupId;
    private final Socket otherSocket;
    private final BlockingQueue<JSONObject> otherEvents;
    private final Socket mySocket;
    private final BlockingQueue<JSONObject> myEvents = new LinkedBlockingQueue<>();

    /** Signs up the other member, then this device's user, who stays the app's current user. */
    static Room make(String title) throws Exception {
        PUser other = Backend.signUp(Backend.newPhone(), "Ann", "Other");
        PUser me = Backend.signUp(Backend.newPhone(), "Bob", "Here");
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        return new Room(other, me, socket(events, "addgroup", "chatsend_v2"), events, title);
    }

    /** A second room of the same two people. */
    Room another(String title) throws Exception {
        return new Room(other, me, otherSocket, otherEvents, title);
    }

    private Room(PUser other, PUser me, Socket otherSocket, BlockingQueue<JSONObject> otherEvents, String title) throws Exception {
        this.other = other;
        this.me = me;
        this.otherSocket = otherSocket;
        this.otherEvents = otherEvents;
        otherSocket.emit("addGroup", new JSONObject().put("user_id", other.getObjectId()).put("title", title));
        JSONObject room = take(otherEvents).getJSONObject("data");
        groupId = room.getString("group_id");
        mySocket = socket(myEvents, "checkcode", "chatsend_v2");
        mySocket.emit("checkCode", new JSONObject().put("user_id", me.getObjectId()).put("code", room.getString("code")));
        assertEquals(0, take(myEvents).getInt("error"));
        myEvents.clear();
    }

    private static Socket socket(final BlockingQueue<JSONObject> events, String... names) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket socket = IO.socket(Constants.SERVER_URL, options);
        for (final String name : names) {
            socket.on(name, args -> events.add((JSONObject) args[0]));
        }
        socket.connect();
        return socket;
    }

    private static JSONObject take(BlockingQueue<JSONObject> events) throws Exception {
        JSONObject event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer from the chat server", event);
        return event;
    }

    /** The other member sends a text from his phone; returns the message as the server hands it out. */
    JSONObject send(String text) throws Exception {
        return send(otherSocket, otherEvents, other, OTHER_TOKEN, text);
    }

    /** This device's user sends a text from this phone (its push token) but not through the app. */
    JSONObject sendFromHere(String text) throws Exception {
        return send(mySocket, myEvents, me, FirebaseInstanceId.getInstance().getToken(), text);
    }

    private JSONObject send(Socket socket, BlockingQueue<JSONObject> events, PUser from, String token, String text) throws Exception {
        socket.emit("chatSend_V2", new JSONObject().put("user_id", from.getObjectId()).put("group_id", groupId)
                .put("message", text).put("message_type", "0").put("fcmToken", token)
                .put("tempChatId", String.valueOf(System.nanoTime())));
        JSONObject message;
        do {
            message = take(events).getJSONObject("data");
        } while (!text.equals(message.getString("message")));
        return message;
    }

    /** Ids of the users the chat server has the message delivered to (/chat-information, asked by its sender). */
    String deliveredTo(String chatId) throws Exception {
        Request request = new Request.Builder().url(Constants.SERVER_URL + "chat-information")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", other.getObjectId()).addFormDataPart("chat_id", chatId).build()).build();
        JSONObject data = new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
        StringBuilder ids = new StringBuilder();
        for (String list : new String[]{"delivered", "read"}) {
            JSONArray rows = data.getJSONArray(list);
            for (int i = 0; i < rows.length(); i++) {
                ids.append(rows.getJSONObject(i).getString("user_id")).append(' ');
            }
        }
        return ids.toString().trim();
    }

    void close() {
        for (Socket socket : new Socket[]{otherSocket, mySocket}) {
            socket.off();
            socket.disconnect();
        }
    }
}
