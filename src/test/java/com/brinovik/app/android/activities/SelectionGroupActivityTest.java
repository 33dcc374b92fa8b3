/*
 * Covers the create-or-join screen that the rooms list's "+" opens. Creating a titled room shows
 * its six-digit code on ActivityCode25s with a 25-second countdown before the chat opens, and
 * joining uses a code typed by the user. Rooms the app stores are read back from a per-user
 * database file named after the user's object id, and a Peer stands for another user and records
 * the events it receives. Advancing Robolectric's main looper moves the on-screen countdown on,
 * but a code refused by the server needs real time to pass, so one test sleeps past the 25
 * seconds.
 */
package com.brinovik.app.android.activities;

import static com.brinovik.app.android.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Creating a room with its 25-second code, joining a room by code, and the code's expiry. */
@RunWith(RobolectricTestRunner.class)
public class SelectionGroupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one other client a test may create; close shuts it down when present.
     */
    private Peer other;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void fresh() {
        Peer.freshProcess();
    }

    @After
    public void close() {
        if (other != null) {
            other.close();
        }
        // Listeners are removed before disconnecting, so the app's socket delivers nothing into
        // later tests.
        ByTextoApplication.getAppInstance().getSocket().off();
        ByTextoApplication.getAppInstance().getSocket().disconnect();
    }

    /** The rooms list's "+" opens the create-or-join screen. */
    private SelectionGroupActivity openSelection() throws Exception {
        GroupActivity rooms = Peer.openRoomsList();
        rooms.findViewById(R.id.lay_action_bar).findViewById(R.id.ic_right).performClick();
        return Robolectric.buildActivity(SelectionGroupActivity.class, next(SelectionGroupActivity.class)).setup().get();
    }

    /**
     * Opens the "Brinovik_<objectId>.db" database for the user, reads all rooms and closes it
     * again, so each call sees the rows as they are now.
     */
    private static List<GroupDetail> rooms(PUser user) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "Brinovik_" + user.getObjectId() + ".db");
        List<GroupDetail> rooms = db.getAllGroup();
        db.close();
        return rooms;
    }

    @Test
    public void createRoomShowsItsCodeCountsDownAndEntersTheChat() throws Exception {
        other = new Peer(Backend.signUp(Backend.newPhone(), "Bob", "Brown").getObjectId());
        PUser ada = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        SelectionGroupActivity selection = openSelection();
        ((EditText) selection.findViewById(R.id.et_room_title)).setText("Chess club");
        selection.findViewById(R.id.tv_create_room).performClick();

        // Creating the room starts ActivityCode25s showing the new code.
        ActivityCode25s codeScreen = Robolectric.buildActivity(ActivityCode25s.class, next(ActivityCode25s.class)).setup().get();
        String code = ((TextView) codeScreen.findViewById(R.id.tv_code_big)).getText().toString();
        assertTrue(code, code.matches("\\d{6}"));
        // Running the main looper for 5 seconds moves the countdown from 25 to 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The timer view's progress field holds the seconds left and is read by reflection.
        int left = ReflectionHelpers.getField(codeScreen.findViewById(R.id.ic_25s_timer), "progress");
        assertEquals(20, left);
        SoundPool chirp = ReflectionHelpers.getField(codeScreen, "soundPool");
        // The shadow reports the chirp resource as loaded, and only then is the chirp asserted as
        // played.
        shadowOf(chirp).notifyResourceLoaded(R.raw.chirp, true);
        assertTrue(shadowOf(chirp).wasResourcePlayed(R.raw.chirp));

        // Joining early passes the room, its code and the code's remaining time as intent extras.
        codeScreen.findViewById(R.id.tv_join_chat).performClick();
        Intent chat = next(StartChatActivity.class);
        GroupDetail room = (GroupDetail) chat.getSerializableExtra("GroupDetails");
        assertEquals("Chess club", room.getTitle());
        assertEquals(code, chat.getStringExtra("GROUP_CODE"));
        // A positive short_code_availability means the code still had time left; the expiry test
        // expects 0.
        assertTrue(chat.getLongExtra("short_code_availability", 0) > 0);
        // The creator's local database holds the new room with this user as creator.
        assertEquals(room.getGroupId(), rooms(ada).get(0).getGroupId());
        assertEquals(ada.getObjectId(), rooms(ada).get(0).getCreator());
        StartChatActivity open = Robolectric.buildActivity(StartChatActivity.class, chat).setup().get();
        assertEquals("Chess club", ((TextView) open.findViewById(R.id.lay_action_bar).findViewById(R.id.tv_title)).getText().toString());

        // Joined early, the code still lives out its 25 seconds for the others.
        long later = System.currentTimeMillis() + 3000;
        // Waits 3 real seconds after entering the chat; the code is still inside its 25 seconds,
        // so the peer's join returns error 0.
        Backend.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(0, other.join(code).getInt("error"));
    }

    @Test
    public void secondUserJoinsByCodeAsMemberAndAWrongCodeJoinsNothing() throws Exception {
        PUser ada = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        other = new Peer(ada.getObjectId());
        JSONObject room = other.createRoom("Chess club");
        other.say(room.getString("group_id"), "Bring a recipe card");
        PUser bob = Backend.signUp(Backend.newPhone(), "Bob", "Brown");
        SelectionGroupActivity selection = openSelection();
        EditText code = selection.findViewById(R.id.et_room_code);

        // Five digits cannot match a six-digit code, so this join must fail.
        code.setText("12345");
        selection.findViewById(R.id.tv_join_room).performClick();
        // The toast appears only after the server replies, so the test waits for it.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This code is wrong or has expired", ShadowToast.getTextOfLatestToast());
        // A failed join starts no screen and stores no room.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(rooms(bob).isEmpty());

        code.setText(room.getString("code"));
        selection.findViewById(R.id.tv_join_room).performClick();
        Intent chat = next(StartChatActivity.class);
        GroupDetail joined = (GroupDetail) chat.getSerializableExtra("GroupDetails");
        assertEquals(room.getString("group_id"), joined.getGroupId());
        assertEquals(ada.getObjectId(), joined.getCreator());
        // The member count is a string: the creator plus this user gives "2", and admin status 0
        // marks a plain member.
        assertEquals("2", joined.getMemberCount());
        assertEquals(0, joined.getAdminStatus());
        assertEquals(joined.getGroupId(), rooms(bob).get(0).getGroupId());
        // The creator's peer gets a newmember event for this room.
        Backend.waitFor(() -> other.got.containsKey("newmember"));
        assertEquals(joined.getGroupId(), other.got.get("newmember").getJSONObject("data").getString("group_id"));
        // The chat opens with the room's earlier messages from the join's reply.
        RecyclerView rv = Robolectric.buildActivity(StartChatActivity.class, chat).setup().get().findViewById(R.id.rv_chat);
        // Idling the looper lets the chat bind its rows before the adapter and the first view
        // holder are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the one message the creator sent before the join is shown.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Bring a recipe card", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_Message)).getText().toString());
    }

    /** Waiting out the 25 seconds: the code is cleared and refused, and the chat opens by itself. */
    @Test
    public void aTwentyFiveSecondCodeEndsWithItsTime() throws Exception {
        PUser bob = Backend.signUp(Backend.newPhone(), "Bob", "Brown");
        other = new Peer(bob.getObjectId());
        Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        SelectionGroupActivity selection = openSelection();
        ((EditText) selection.findViewById(R.id.et_room_title)).setText("Quiz");
        selection.findViewById(R.id.tv_create_room).performClick();
        ActivityCode25s codeScreen = Robolectric.buildActivity(ActivityCode25s.class, next(ActivityCode25s.class)).setup().get();
        String code = ((TextView) codeScreen.findViewById(R.id.tv_code_big)).getText().toString();

        // The server expires the code, not the looper, so real time must pass: 25.5 seconds is
        // half a second past the code's life.
        Thread.sleep(25500);
        JSONObject refused = other.join(code);
        // The refused join returns error 1 and the same message that the join screen shows as a
        // toast.
        assertEquals(1, refused.getInt("error"));
        assertEquals("This code is wrong or has expired", refused.getString("message"));

        // Running the looper for 27 seconds ends the screen's countdown, after which it opens the
        // chat by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        Intent chat = next(StartChatActivity.class);
        assertEquals(code, chat.getStringExtra("GROUP_CODE"));
        // An expired code's remaining time is passed as 0.
        assertEquals(0, chat.getLongExtra("short_code_availability", 0));
    }
}
