/*
 * Runs the app end to end against the test backend with two socket peers: one posts messages, and
 * the other joins rooms as this device's user. openRooms starts the app from its launcher intent,
 * builds the rooms list, waits for its rooms, and drops the services started so far. Each test
 * stops a screen, lets the peer post, resumes the screen, and runs the one sync service the resume
 * should have started. It then waits on the screen's views or on the per-user database. The
 * current group, the helper instance, the shared socket and the default time zone are reset around
 * tests so nothing carries over.
 */
package com.brinovik.app.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.R;
import com.brinovik.app.android.activities.GroupActivity;
import com.brinovik.app.android.activities.SplashActivity;
import com.brinovik.app.android.activities.StartChatActivity;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** What the other member sent while a screen was left is fetched when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class CatchUpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone is saved here, so close can undo the zone change made in the last test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /** The other member of the rooms, and this device's user (on a socket of his own to join them). */
    private Peer other, here;
    /**
     * Its object id names the database file and keys the sync dates read below.
     */
    private PUser me;
    private ActivityController<GroupActivity> rooms;
    private ListView list;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void phone() throws Exception {
        Backend.bindSinchService();
        other = new Peer(Backend.signUp(Backend.newPhone(), "Ann", "Other").getObjectId());
        me = Backend.signUp(Backend.newPhone(), "Bob", "Here");
        here = new Peer(me.getObjectId());
        // A fresh process: no screen open yet.
        Constants.CURRENT_GROUP = "";
        // Cleared so the screens open a helper on this test's user file rather than one left by an
        // earlier test.
        DatabaseHelper.mInstance = null;
    }

    @After
    public void close() {
        other.close();
        here.close();
        // The application's socket is shared by all tests, so its listeners are removed and it is
        // disconnected after each one.
        ByTextoApplication.getAppInstance().getSocket().off();
        ByTextoApplication.getAppInstance().getSocket().disconnect();
        DatabaseHelper.mInstance = null;
        TimeZone.setDefault(zone);
    }

    /** Starts the app from its launcher: it syncs the user's rooms and opens the rooms list. */
    private void openRooms(int count) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The rooms list is then built with the intent Backend.next returns for GroupActivity.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        rooms = Robolectric.buildActivity(GroupActivity.class, Backend.next(GroupActivity.class)).setup();
        list = rooms.get().findViewById(R.id.lv_conversations);
        // The rooms sync finishes asynchronously, so this waits until the adapter holds the
        // expected number of rooms.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        // Drains the started-service queue, so runStarted later only finds what a resume starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the screens started before they were left is not looked at
        }
    }

    /** Runs the service the screen started, as Android would. */
    private void runStarted(Class<? extends IntentService> service) {
        // Skips queued services until the wanted class. If none is queued, getNextStartedService
        // returns null and the loop throws a NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // Builds the service with that intent and delivers one start command.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private String syncDate(String groupId) {
        // Reads through a helper of its own, closed at once, leaving the app's instance alone.
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + me.getObjectId() + ".db");
        String date = db.getSyncDate(groupId, me.getObjectId());
        db.close();
        return date;
    }

    /** Every text the view shows. */
    private static String shown(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void chatLeftAndResumedShowsWhatCameMeanwhile() throws Exception {
        // The user let the app keep files, so the chat asks for no permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The room, with this device's user as a member, gets its first message before the app
        // starts.
        String groupId = other.createRoom("Book club", here).getString("group_id");
        other.say(groupId, "First chapter read?");
        openRooms(1);
        // Clicking row 0 makes the rooms list start the chat, and the intent it started is used to
        // build the chat screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        // Stopped as it would be once the chat covers it.
        rooms.pause().stop();
        ActivityController<StartChatActivity> chat = Robolectric.buildActivity(StartChatActivity.class, open).setup();
        RecyclerView messages = chat.get().findViewById(R.id.rv_chat);
        Backend.waitFor(() -> messages.getAdapter().getItemCount() == 1);
        // A photo started while the chat is open, whose upload ends only after two leaves.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G'};
        // Only the file's id is kept; its upload is completed near the end of the test.
        String photoId = other.startFile(groupId, "bean_rows.png", photo);

        chat.pause().stop();
        other.say(groupId, "Second chapter tonight");
        // The sync date before the resume, so the check below can see it move forward.
        String before = syncDate(groupId);
        chat.restart().resume();
        runStarted(SynLatestChatDataService.class);

        Backend.waitFor(() -> messages.getAdapter().getItemCount() == 2 && shown(messages).contains("Second chapter tonight"));
        // The sync date must be later after the catch-up. Comparing the strings only orders them
        // if both use the same fixed-width format.
        assertTrue(syncDate(groupId).compareTo(before) > 0);

        // Left and resumed again with nothing new: the same two messages, the sync date moves on.
        String caughtUp = syncDate(groupId);
        chat.pause().stop();
        chat.restart().resume();
        runStarted(SynLatestChatDataService.class);
        // With nothing new, the sync date still moves on, and the refresh indicator must stop
        // before the messages are counted.
        Backend.waitFor(() -> syncDate(groupId).compareTo(caughtUp) > 0);
        Backend.waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) chat.get().findViewById(R.id.srl_conversation)).isRefreshing());
        assertEquals(2, messages.getAdapter().getItemCount());

        // Its upload ends while the chat is left: it comes in, though made before the sync date.
        chat.pause().stop();
        // The photo's upload finishes now, so its message predates the saved sync date and must
        // still be fetched on resume.
        other.upload(photoId, "bean_rows.png", photo);
        chat.restart().resume();
        runStarted(SynLatestChatDataService.class);
        Backend.waitFor(() -> messages.getAdapter().getItemCount() == 3);
    }

    @Test
    public void roomsListLeftAndResumedCatchesUpEveryRoom() throws Exception {
        String tennis = other.createRoom("Tennis", here).getString("group_id");
        String chess = other.createRoom("Chess", here).getString("group_id");
        // openRooms waits until both rooms are listed.
        openRooms(2);

        rooms.pause().stop();
        other.say(tennis, "Court 3 at noon");
        other.say(chess, "Your move");
        rooms.restart().resume();
        // The rooms list starts its own sync service, which catches up every room.
        runStarted(synGroupChatDataService.class);

        // The room with the newest message comes first: chess got its message last, so it is row
        // 0.
        Backend.waitFor(() -> shown(list.getAdapter().getView(0, null, list)).contains("Your move")
                && shown(list.getAdapter().getView(1, null, list)).contains("Court 3 at noon"));
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + me.getObjectId() + ".db");
        // Each caught-up message is also stored under its own group id.
        assertEquals("Court 3 at noon", db.getChatList(tennis).get(0).getMessage());
        assertEquals("Your move", db.getChatList(chess).get(0).getMessage());
        db.close();
    }

    @Test
    public void roomsListCatchUpStoresEachMessageAtItsTime() throws Exception {
        // A phone two hours east of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        String tennis = other.createRoom("Tennis", here).getString("group_id");
        openRooms(1);

        rooms.pause().stop();
        // The server's created_at for the message, a UTC timestamp string.
        String said = other.say(tennis, "Court 3 at noon").getString("created_at");
        rooms.restart().resume();
        runStarted(synGroupChatDataService.class);

        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + me.getObjectId() + ".db");
        Backend.waitFor(() -> db.getChatList(tennis).size() == 1);
        // The pattern's Z is a literal, so the zone must be set to UTC explicitly; left at the
        // GMT+2 default, 12:00 would parse as 10:00 UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stored sort id must be the epoch milliseconds of created_at read as UTC, so a
        // message sent at 12:00 UTC is not stored two hours early.
        assertEquals(String.valueOf(utc.parse(said).getTime()), db.getChatList(tennis).get(0).getSortId());
        db.close();
    }
}
