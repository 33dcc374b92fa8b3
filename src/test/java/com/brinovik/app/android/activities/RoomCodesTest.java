/*
 * Exercises room codes from inside the chat screen and the rules on who may write there. Peer
 * objects act as other socket clients, and each keeps the events it receives in its got map. Each
 * test signs up users and builds a room through peers, then opens the rooms list and taps its only
 * row to reach StartChatActivity as the user signed up last. Robolectric does not run started
 * activities, so the test pauses the chat controller, builds each screen it opens from the intent
 * Backend.next returns, and resumes the chat afterwards. After each test every peer is closed, and
 * the app's socket loses its listeners and is disconnected, so no events reach the next test.
 */
package com.brinovik.app.android.activities;

import static com.brinovik.app.android.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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

/** Codes in the chat (new 5-day or 25-second code, code bar, share, delete) and who may write. */
@RunWith(RobolectricTestRunner.class)
public class RoomCodesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as fields so that close can shut down whichever peers a test created; the others stay
     * null.
     */
    private Peer ada, bob, carol;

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
        // The null check is needed because each test creates only some of the three peers.
        for (Peer peer : new Peer[]{ada, bob, carol}) {
            if (peer != null) {
                peer.close();
            }
        }
        // Listeners are removed before disconnecting, so callbacks from the closing socket cannot
        // run during later tests.
        ByTextoApplication.getAppInstance().getSocket().off();
        ByTextoApplication.getAppInstance().getSocket().disconnect();
    }

    /** From the launcher to the chat of the only room, as its row is tapped. */
    private ActivityController<StartChatActivity> openChat() throws Exception {
        GroupActivity rooms = Peer.openRoomsList();
        SwipeMenuListView list = rooms.findViewById(R.id.lv_conversations);
        // Waits until the adapter exists and holds exactly one row, because row 0 is the row that
        // gets tapped.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // performItemClick needs a row view, so one is built from the adapter for position 0; the
        // tap starts StartChatActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return Robolectric.buildActivity(StartChatActivity.class, next(StartChatActivity.class)).setup();
    }

    /**
     * Searches only inside the chat's action bar, where ic_right is the "+" for a new code and
     * tv_right shows the days a code has left.
     */
    private static View bar(StartChatActivity chat, int id) {
        return chat.findViewById(R.id.lay_action_bar).findViewById(id);
    }

    @Test
    public void creatorMakesSharesAndDeletesCodesFromTheChat() throws Exception {
        // Bob joins first as another client, so his got map records the updatecode and deletecode
        // events caused by the app's actions.
        bob = new Peer(Backend.signUp(Backend.newPhone(), "Bob", "Brown").getObjectId());
        PUser user = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        ada = new Peer(user.getObjectId());
        JSONObject room = ada.createRoom("Chess club");
        bob.join(room.getString("code"));
        // The room's first code is deleted, so the chat opens without a code and offers the "+"
        // that creates one.
        ada.ask("deleteCode", new JSONObject().put("group_id", room.getString("group_id")), "deletecode");

        ActivityController<StartChatActivity> controller = openChat();
        StartChatActivity chat = controller.get();
        // The "+" becomes visible only after the chat has loaded the room.
        Backend.waitFor(() -> bar(chat, R.id.ic_right).getVisibility() == View.VISIBLE);

        // "+" → new code for this room → 5 days
        bar(chat, R.id.ic_right).performClick();
        // The chat is paused while the code screens run in its place and resumed after the
        // generator finishes, as the real lifecycle would do.
        controller.pause();
        SelectionGroupActivity selection = Robolectric.buildActivity(SelectionGroupActivity.class, next(SelectionGroupActivity.class)).setup().get();
        selection.findViewById(R.id.tv_create_room).performClick();
        GenerateCodeActivity generate = Robolectric.buildActivity(GenerateCodeActivity.class, next(GenerateCodeActivity.class)).setup().get();
        generate.findViewById(R.id.tv_code_5days).performClick();
        // After 5 days is chosen, the generator finishes on its own.
        Backend.waitFor(generate::isFinishing);
        controller.resume();
        TextView daysLeft = (TextView) bar(chat, R.id.tv_right);
        Backend.waitFor(() -> daysLeft.getVisibility() == View.VISIBLE && daysLeft.getText().length() > 0);
        // A fresh 5-day code shows its full count in the bar.
        assertEquals("5 days left", daysLeft.getText().toString());
        String code = ((TextView) chat.findViewById(R.id.tv_room_code)).getText().toString();
        // Codes are six digits; the code is also the failure message, so a failing run shows it.
        assertTrue(code, code.matches("\\d{6}"));
        // The other member receives the same code through the updatecode event.
        assertEquals(code, bob.got.get("updatecode").getJSONObject("data").getString("code"));

        // the code bar: show, share, delete
        daysLeft.performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.lay_code).getVisibility());
        chat.findViewById(R.id.tv_room_code).performClick();
        chat.findViewById(R.id.ic_share_code).performClick();
        // Sharing starts a chooser, and the text to share is on the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my room on Brinovik with the code " + code, share.getStringExtra(Intent.EXTRA_TEXT));
        chat.findViewById(R.id.ic_delete_code).performClick();
        // Deleting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete the "+" is back and the days-left text is gone.
        Backend.waitFor(() -> bar(chat, R.id.ic_right).getVisibility() == View.VISIBLE && daysLeft.getVisibility() == View.GONE);
        // The deletecode event carries "-1" in place of a code.
        assertEquals("-1", bob.got.get("deletecode").getJSONObject("data").getString("code"));

        // the send bar's "+" → 25 seconds → the code screen for this room
        chat.findViewById(R.id.plus_img_view).performClick();
        controller.pause();
        // The earlier generator has finished, so a new instance is built from the next started
        // intent.
        generate = Robolectric.buildActivity(GenerateCodeActivity.class, next(GenerateCodeActivity.class)).setup().get();
        generate.findViewById(R.id.tv_code_25s).performClick();
        Intent codeScreen = next(ActivityCode25s.class);
        // The 25-second code screen receives the id of this room.
        assertEquals(room.getString("group_id"), codeScreen.getStringExtra(ActivityCode25s.EXTRA_ROOM_ID));
        ActivityCode25s shown = Robolectric.buildActivity(ActivityCode25s.class, codeScreen).setup().get();
        // The big code on that screen equals the code in the latest updatecode event the other
        // member got.
        assertEquals(bob.got.get("updatecode").getJSONObject("data").getString("code"),
                ((TextView) shown.findViewById(R.id.tv_code_big)).getText().toString());
    }

    /** Over the room's limit only the creator and admins keep the send bar; codes are theirs too. */
    @Test
    public void writerLimitsFollowMemberCountAndAdminRights() throws Exception {
        ada = new Peer(Backend.signUp(Backend.newPhone(), "Ada", "Lovelace").getObjectId());
        carol = new Peer(Backend.signUp(Backend.newPhone(), "Carol", "Carter").getObjectId());
        PUser user = Backend.signUp(Backend.newPhone(), "Bob", "Brown");
        // With group_user_limit 2, the creator and the first joiner fill the writing places, so
        // the third member, the app's user, is over the limit.
        JSONObject room = ada.ask("addGroup", new JSONObject().put("title", "Quiet room").put("group_user_limit", 2), "addgroup").getJSONObject("data");
        String groupId = room.getString("group_id");
        carol.join(room.getString("code"));
        bob = new Peer(user.getObjectId());
        bob.join(room.getString("code"));

        StartChatActivity chat = openChat().get();
        View send = chat.findViewById(R.id.lay_send);
        TextView banner = chat.findViewById(R.id.many_users_text_view);
        // The banner names the limit of 2.
        Backend.waitFor(() -> "Only the first 2 members can write in this room.".equals(banner.getText().toString()));
        // Over the limit the send bar is hidden, and so is the "+" for codes.
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.GONE, bar(chat, R.id.ic_right).getVisibility());

        // admin_status 1 makes the app's user an admin, which brings the send bar back; setting it
        // to 0 hides the bar again.
        ada.ask("setAdmin", new JSONObject().put("group_id", groupId).put("member_id", user.getObjectId()).put("admin_status", 1), "setIsAdmin");
        Backend.waitFor(() -> send.getVisibility() == View.VISIBLE);
        ada.ask("setAdmin", new JSONObject().put("group_id", groupId).put("member_id", user.getObjectId()).put("admin_status", 0), "setIsAdmin");
        Backend.waitFor(() -> send.getVisibility() == View.GONE);
    }
}
