/*
 * Checks where the launcher activity routes. It goes to welcome when nobody is signed in, to
 * LoginActivity for a user without names, and to GroupActivity for a named user after syncing
 * rooms and messages into the per-user database. A Peer for the same user acts as another device
 * that creates rooms and sends messages between launches. launch builds whatever activity the
 * launcher intent names and checks the next started screen through Backend.next, and calling it
 * twice in one test models a later start.
 */
package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.TimeZone;

/** The launcher routes to welcome, register or the synced rooms list. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The user on another device of his. */
    private Peer device;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @After
    public void close() {
        if (device != null) device.close();
    }

    @Before
    public void signedOut() {
        // Both sessions are cleared, so each test decides through its own signUp whether a user is
        // signed in.
        Backend.bindSinchService();
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
    }

    /** Starts the app from its launcher and checks the screen it routes to. */
    private void launch(Class<?> screen) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent's component, so the test follows the manifest's
        // launcher entry rather than naming an activity.
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // Only the check matters here; the returned intent is not used.
        Backend.next(screen);
    }

    @Test
    public void noUserGoesToWelcome() throws Exception {
        launch(WelcomeActivity.class);
    }

    @Test
    public void userWithoutNamesGoesToRegister() throws Exception {
        // No names means the user still has to register.
        Backend.signUp(Backend.newPhone(), null, null);
        launch(LoginActivity.class);
    }

    @Test
    public void userWithNamesSyncsRoomsAndOpensRoomsList() throws Exception {
        PUser user = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        device = new Peer(user.getObjectId());
        device.createRoom("Chess club");

        launch(GroupActivity.class);
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + user.getObjectId() + ".db");
        // The start syncs the room created on the other device, storing its title and a sync date
        // for this user.
        assertEquals(1, db.getAllGroup().size());
        assertEquals("Chess club", db.getAllGroup().get(0).getTitle());
        assertTrue(db.getSyncDate(db.getAllGroup().get(0).getGroupId(), user.getObjectId()) != null);
        db.close();
    }

    @Test
    public void laterStartsFetchOnlyWhatChangedSinceTheLastSync() throws Exception {
        PUser user = Backend.signUp(Backend.newPhone(), "Alan", "Turing");
        device = new Peer(user.getObjectId());
        String groupId = device.createRoom("Codes").getString("group_id");
        launch(GroupActivity.class);

        // The message is sent between the two launches, so the second start must bring it in, and
        // exactly one row means nothing was stored twice.
        device.say(groupId, "sent from another device");
        launch(GroupActivity.class);
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + user.getObjectId() + ".db");
        assertEquals(1, db.getChatList(groupId).size());
        assertEquals("sent from another device", db.getChatList(groupId).get(0).getMessage());
        db.close();
    }

    @Test
    public void roomNewOnALaterStartKeepsTheServerTimeOfItsMessages() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC makes any local-time reading of the server timestamp show up in the
        // comparison below; finally restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            PUser user = Backend.signUp(Backend.newPhone(), "Alan", "Kay");
            device = new Peer(user.getObjectId());
            // The first room and launch make the second room new on a later start, which is the
            // case under test.
            device.createRoom("First");
            launch(GroupActivity.class);
            String groupId = device.createRoom("Second").getString("group_id");
            device.say(groupId, "hello");

            launch(GroupActivity.class);
            DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + user.getObjectId() + ".db");
            MessageChat chat = db.getChatList(groupId).get(0);
            // The stored sort id must equal the createdAt instant in epoch milliseconds, so both
            // come from the same server time in any zone.
            assertEquals(Instant.parse(chat.getCreatedAt()).toEpochMilli(), Long.parseLong(chat.getSortId()));
            db.close();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void userUnknownToTheBackendIsLoggedOut() throws Exception {
        PUser user = Backend.signUp(Backend.newPhone(), "Grace", "Hopper");
        device = new Peer(user.getObjectId());
        device.createRoom("Compilers");
        launch(GroupActivity.class);
        // Deleting the user on the backend makes the next start sign out and route to welcome.
        Backend.deleteParseUser(user);

        launch(WelcomeActivity.class);
        assertNull(ParseUser.getCurrentUser());
    }
}
