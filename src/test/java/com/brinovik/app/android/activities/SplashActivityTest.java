package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** J1: the launcher routes to welcome, register or the synced rooms list. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void signedOut() {
        Backend.bindSinchService();
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
    }

    /** Starts the app from its launcher and returns the screen it routes to. */
    private String launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void noUserGoesToWelcome() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), launch());
    }

    @Test
    public void userWithoutNamesGoesToRegister() throws Exception {
        Backend.signUp(Backend.newPhone(), null, null);
        assertEquals(LoginActivity.class.getName(), launch());
    }

    /** Emits one event on the app's socket and returns the first reply of the given name. */
    private static JSONObject emit(String event, JSONObject payload, String reply) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        Socket socket = ByTextoApplication.getAppInstance().getSocket();
        socket.on(reply, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                answer.compareAndSet(null, (JSONObject) args[0]);
            }
        });
        socket.connect();
        socket.emit(event, payload);
        Backend.waitFor(() -> answer.get() != null);
        socket.off();
        socket.disconnect();
        return answer.get();
    }

    @Test
    public void userWithNamesSyncsRoomsAndOpensRoomsList() throws Exception {
        PUser user = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        emit("addGroup", new JSONObject().put("user_id", user.getObjectId()).put("title", "Chess club"), "addgroup");

        assertEquals(GroupActivity.class.getName(), launch());
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + user.getObjectId() + ".db");
        assertEquals(1, db.getAllGroup().size());
        assertEquals("Chess club", db.getAllGroup().get(0).getTitle());
        assertTrue(db.getSyncDate(db.getAllGroup().get(0).getGroupId(), user.getObjectId()) != null);
        db.close();
    }

    @Test
    public void laterStartsFetchOnlyWhatChangedSinceTheLastSync() throws Exception {
        PUser user = Backend.signUp(Backend.newPhone(), "Alan", "Turing");
        String groupId = emit("addGroup", new JSONObject().put("user_id", user.getObjectId()).put("title", "Codes"), "addgroup")
                .getJSONObject("data").getString("group_id");
        assertEquals(GroupActivity.class.getName(), launch());

        emit("chatSend_V2", new JSONObject().put("message", "sent from another device").put("group_id", groupId)
                .put("user_id", user.getObjectId()).put("message_type", "0").put("fcmToken", "other-device")
                .put("tempChatId", "t1"), "chatsend_v2");
        assertEquals(GroupActivity.class.getName(), launch());
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + user.getObjectId() + ".db");
        assertEquals(1, db.getChatList(groupId).size());
        assertEquals("sent from another device", db.getChatList(groupId).get(0).getMessage());
        db.close();
    }

    @Test
    public void userUnknownToTheBackendIsLoggedOut() throws Exception {
        PUser user = Backend.signUp(Backend.newPhone(), "Grace", "Hopper");
        emit("addGroup", new JSONObject().put("user_id", user.getObjectId()).put("title", "Compilers"), "addgroup");
        assertEquals(GroupActivity.class.getName(), launch());
        Backend.deleteParseUser(user);

        assertEquals(WelcomeActivity.class.getName(), launch());
        assertNull(ParseUser.getCurrentUser());
    }
}
