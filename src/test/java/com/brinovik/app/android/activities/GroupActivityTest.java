/*
 * Robolectric tests drive the rooms list screen against a backend that is started once for the
 * class, with Bob and Ada as two socket peers signed up afresh before each test. Rooms are set up
 * through the peers, and then the screen is opened. Assertions read its adapter rows, the
 * activities it starts and the events the peers receive. Some tests go on to act through the peers
 * or the app's socket and check that the rows follow. Teardown closes both peers and strips and
 * disconnects the app socket, so that no listener carries into the next test.
 */
package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.models.PUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.socket.client.Socket;

import java.util.concurrent.atomic.AtomicBoolean;

/** The rooms list from the launcher, its live updates, and delete versus leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    /**
     * Application context that shadowOf reads to get the activities the screen starts and the
     * popup window the swipe opens.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Peer ada, bob;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once per class, so every test shares the same servers and tells its data apart by
        // fresh phone numbers.
        Backend.start();
    }

    @Before
    public void twoUsers() throws Exception {
        Peer.freshProcess();
        PUser b = Backend.signUp(Backend.newPhone(), "Bob", "Brown");
        // Ada signs up last. Later assertions show the screen acts for Ada: Bob's message counts
        // as unread, and Ada's swipe deletes the room she created.
        PUser a = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        bob = new Peer(b.getObjectId());
        ada = new Peer(a.getObjectId());
    }

    @After
    public void close() {
        ada.close();
        bob.close();
        // off() with no arguments drops every listener on the app's socket before the disconnect,
        // so handlers tied to this test's screen cannot fire later.
        ByTextoApplication.getAppInstance().getSocket().off();
        ByTextoApplication.getAppInstance().getSocket().disconnect();
    }

    /**
     * A view that is not VISIBLE reads as "", so a hidden unread badge compares equal to "". A
     * room with no unread messages therefore gives "" rather than stale text.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Each position is inflated fresh from the adapter with no recycled view, so rows outside the
     * visible area are found too. Returns null when no title matches.
     */
    private static View row(SwipeMenuListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.tv_conv_title))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Uses the same scan as row(), but gives the adapter index, or -1 when the title is absent.
     * Callers must subtract the first visible position to reach an on-screen child.
     */
    private static int position(SwipeMenuListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.tv_conv_title))) {
                return i;
            }
        }
        return -1;
    }

    /** The user swipes the room's row to the left and taps the button the list then shows beside it. */
    private void swipeAndTap(SwipeMenuListView list, String title) {
        // Runs pending main-thread work, including layout, so the list has child views and real
        // sizes before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Turns the adapter index into a child index. The row must be on screen, or getChildAt
        // returns null.
        View row = list.getChildAt(position(list, title) - list.getFirstVisiblePosition());
        // The touch starts at 90% of the row's width, halfway down it. For example, a row 1000
        // wide at top 200 and height 100 gives x=900 and y=250.
        float x = row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Dragging to a third of x moves the finger leftward by two thirds of the start point (900
        // to 300 in the example) over 100 ms. The list takes this as a swipe, and the next step
        // clicks the first child of the latest popup window.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x / 3, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x / 3, y, 0));
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
    }

    @Test
    public void roomsListShowsSyncedRoomsAndFollowsTheSocket() throws Exception {
        // Ada owns Chess club with Bob's message in it. Bob owns Book club, which Ada joins but
        // where nothing has been said yet.
        JSONObject chess = ada.createRoom("Chess club");
        bob.join(chess.getString("code"));
        bob.say(chess.getString("group_id"), "hello from Bob");
        JSONObject books = bob.createRoom("Book club");
        ada.join(books.getString("code"));

        GroupActivity screen = Peer.openRoomsList();
        SwipeMenuListView list = screen.findViewById(R.id.lv_conversations);
        // Both rooms must be loaded before rows are read, since the adapter is null or partly
        // filled at first.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = row(list, "Chess club");
        assertEquals("hello from Bob", text(row, R.id.tv_conv_desc));
        // Bob's one message counts as unread for Ada. Book club has none, so its badge is hidden
        // and reads "".
        assertEquals("1", text(row, R.id.tv_unread_messages));
        assertEquals("", text(row(list, "Book club"), R.id.tv_unread_messages));

        // This message reaches the open screen live, over the socket.
        bob.say(books.getString("group_id"), "new book");
        Backend.waitFor(() -> "new book".equals(text(row(list, "Book club"), R.id.tv_conv_desc)));
        assertEquals("1", text(row(list, "Book club"), R.id.tv_unread_messages));
        // The room with the newest message now heads the list, ahead of Chess club.
        assertEquals("Book club", text(list.getAdapter().getView(0, null, list), R.id.tv_conv_title));

        // The click uses Chess club's current position, whatever it now is after the reorder. The
        // started intent carries the room's group_id as room_id.
        list.performItemClick(row, position(list, "Chess club"), 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(StartChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chess.getString("group_id"), chat.getStringExtra("room_id"));

        // The left action-bar icon opens the profile.
        screen.findViewById(R.id.lay_action_bar).findViewById(R.id.ic_left).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Removed from a room by its creator, the room drops from the list.
        bob.ask("removeMember", new JSONObject().put("group_id", books.getString("group_id")).put("member_id", ada.userId), "removeMemberAdmin");
        // Bob, Book club's creator, removes Ada through the server, and the open screen drops the
        // row without reloading.
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Chess club", text(list.getAdapter().getView(0, null, list), R.id.tv_conv_title));
    }

    /** The creator's swipe deletes the room for everyone; a member's swipe only takes him out of it. */
    @Test
    public void swipeDeletesOwnRoomAndLeavesAnother() throws Exception {
        JSONObject mine = ada.createRoom("Mine");
        bob.join(mine.getString("code"));
        JSONObject theirs = bob.createRoom("Theirs");
        ada.join(theirs.getString("code"));

        GroupActivity screen = Peer.openRoomsList();
        SwipeMenuListView list = screen.findViewById(R.id.lv_conversations);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Ada created Mine, so confirming the dialog deletes the room. Bob, still a member,
        // receives groupdelete with its id.
        swipeAndTap(list, "Mine");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on both the local row and Bob's event, so the check covers the screen and the
        // server together.
        Backend.waitFor(() -> list.getAdapter().getCount() == 1 && bob.got.containsKey("groupdelete"));
        assertEquals(mine.getString("group_id"), bob.got.get("groupdelete").getJSONObject("data").getString("group_id"));

        // Ada is only a member of Theirs, so the same swipe and confirm make her leave instead.
        swipeAndTap(list, "Theirs");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> list.getAdapter().getCount() == 0 && bob.got.containsKey("exitroom"));
        JSONObject left = bob.got.get("exitroom").getJSONObject("data");
        assertEquals(ada.userId, left.getString("user_id"));
        // Bob alone remains, so the count comes back as the string "1".
        assertEquals("1", left.getString("member_count"));
        // With no rooms left, the empty-state layout is shown.
        Backend.waitFor(() -> screen.findViewById(R.id.lay_no_rooms).getVisibility() == View.VISIBLE);
    }

    /** Back on line, the server's catch-up names every room that changed meanwhile: each row is brought up to date. */
    @Test
    public void catchUpUpdatesEveryRoomItNames() throws Exception {
        // Bob creates both rooms with Ada passed along. Ada's list is then expected to show both.
        JSONObject chess = bob.createRoom("Chess club", ada);
        JSONObject books = bob.createRoom("Book club", ada);
        GroupActivity screen = Peer.openRoomsList();
        SwipeMenuListView list = screen.findViewById(R.id.lv_conversations);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        Socket socket = ByTextoApplication.getAppInstance().getSocket();
        // While the app socket is down, both messages miss the screen. Only what arrives after
        // reconnecting can update the rows.
        socket.disconnect();
        bob.say(chess.getString("group_id"), "chess news");
        bob.say(books.getString("group_id"), "book news");
        socket.connect();
        // Both rows must change, so catching up only the first room named would fail.
        Backend.waitFor(() -> "chess news".equals(text(row(list, "Chess club"), R.id.tv_conv_desc))
                && "book news".equals(text(row(list, "Book club"), R.id.tv_conv_desc)));
    }

    /** Back on the list after joining a room, the stored rooms are reloaded, and a room one is removed from drops; the list view hears of each change of its rows. */
    @Test
    public void reloadOnResumeChangesTheRowsOnlyWhereTheListHears() throws Exception {
        // Ada is in Chess club only. Book club has just Bob until Ada joins it by code below.
        bob.createRoom("Chess club", ada);
        JSONObject books = bob.createRoom("Book club");
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The launcher intent runs the splash first. The rooms screen is then built from the
        // intent Backend.next hands back for GroupActivity.
        ActivityController<GroupActivity> rooms = Robolectric.buildActivity(GroupActivity.class, Backend.next(GroupActivity.class)).setup();
        SwipeMenuListView list = rooms.get().findViewById(R.id.lv_conversations);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        rooms.get().findViewById(R.id.lay_action_bar).findViewById(R.id.ic_right).performClick();
        // Pausing mirrors the rooms screen going behind the selection screen, so the later resume
        // runs its reload.
        rooms.pause();
        SelectionGroupActivity selection = Robolectric.buildActivity(SelectionGroupActivity.class, Backend.next(SelectionGroupActivity.class)).setup().get();
        ((EditText) selection.findViewById(R.id.et_room_code)).setText(books.getString("code"));
        selection.findViewById(R.id.tv_join_room).performClick();
        // Joining starts the chat screen. Its intent is taken from the queue but the activity is
        // not built.
        Backend.next(StartChatActivity.class);

        // Each task's background part runs at once; its result waits for the main thread, as a busy phone's would.
        AtomicBoolean unheard = new AtomicBoolean();
        // Each AsyncTask's background part runs at once on the calling thread. The check then
        // compares the ListView's own item count with the adapter's: a difference means the
        // adapter changed without the list being told. compareAndSet(false, …) keeps the flag true
        // once any task sees a mismatch.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            unheard.compareAndSet(false, list.getCount() != list.getAdapter().getCount());
        });
        rooms.resume();
        // After resume, the reload from stored rooms brings in Book club.
        Backend.waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(unheard.get());

        // Removed from a room by its creator, the row goes the same way.
        bob.ask("removeMember", new JSONObject().put("group_id", books.getString("group_id")).put("member_id", ada.userId), "removeMemberAdmin");
        // The row removed by the server event goes through the same check, and no mismatch may
        // have been seen.
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(unheard.get());
    }
}
