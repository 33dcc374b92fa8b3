/*
 * Robolectric tests drive the room info screen, its member options dialog and the media gallery it
 * leads to, against a backend started once for the class. Every peer made in a test is kept in a
 * list so that teardown closes each one, then strips and disconnects the app socket. Helpers open
 * the info screen with a room's details, find a member's row by user id, and open that row's
 * options dialog. The tests then read the dialog's visible options, the admin badge, the stored
 * admin count, the events peers receive and the intents started.
 */
package com.brinovik.app.android.activities;

import static com.brinovik.app.android.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.network.Preferences;
import com.brinovik.app.android.utils.Constants;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Room info (members, admins, removal, call, media) and the rules on admins and removal. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoDetailsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every peer made through peer(), including the eleven in the admin test, so close()
     * reaches each one.
     */
    private final List<Peer> peers = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void fresh() {
        // Runs before each test, ahead of any sign-up the test makes.
        Peer.freshProcess();
    }

    @After
    public void close() {
        for (Peer peer : peers) {
            peer.close();
        }
        ByTextoApplication.getAppInstance().getSocket().off();
        ByTextoApplication.getAppInstance().getSocket().disconnect();
    }

    /**
     * Wraps any user id. The admin test passes made-up ids that were never signed up.
     */
    private Peer peer(String userId) throws Exception {
        Peer peer = new Peer(userId);
        peers.add(peer);
        return peer;
    }

    private Peer signedUpPeer(String first) throws Exception {
        // Every such peer gets the last name "Test", which is why rows read like "Bob Test".
        return peer(Backend.signUp(Backend.newPhone(), first, "Test").getObjectId());
    }

    /** The room info screen as the chat opens it for the current user. */
    private GroupInfoDetails info(JSONObject room, String userId) {
        // Gson maps the room JSON's fields onto GroupDetail by name, and optString gives "" when
        // group_id is absent. The screen then loads members by itself, so callers wait on
        // members().
        Intent intent = new Intent(app, GroupInfoDetails.class).putExtra("details_room_id", room.optString("group_id"))
                .putExtra("userID", userId).putExtra("GroupDetails", new Gson().fromJson(room.toString(), GroupDetail.class));
        return Robolectric.buildActivity(GroupInfoDetails.class, intent).setup().get();
    }

    /**
     * Matches on each adapter item's user id rather than on shown text, and inflates the match
     * with no recycled view. Returns null for a non-member, so callers fail fast on a wrong id.
     */
    private static View row(GroupInfoDetails info, String userId) {
        ListView list = info.findViewById(R.id.lv_members);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((com.brinovik.app.android.modification.models.GroupMemberList.GroupMember) list.getAdapter().getItem(i)).getUserId())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static int members(GroupInfoDetails info) {
        return ((ListView) info.findViewById(R.id.lv_members)).getAdapter().getCount();
    }

    /** Taps a member's row and returns the options dialog it opens. */
    private static Dialog options(GroupInfoDetails info, String userId) {
        // Tapping opens a dialog, and the latest dialog is taken to be that one.
        row(info, userId).findViewById(R.id.parent_lay_item_list_members).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The option ids are always in the dialog's layout. Only VISIBLE counts as offered.
     */
    private static boolean offers(Dialog dialog, int option) {
        return dialog.findViewById(option).getVisibility() == View.VISIBLE;
    }

    private static boolean badge(GroupInfoDetails info, String userId) {
        return row(info, userId).findViewById(R.id.iv_admin).getVisibility() == View.VISIBLE;
    }

    @Test
    public void creatorManagesMembersCallsOneAndSeesTheMedia() throws Exception {
        Peer bob = signedUpPeer("Bob");
        Peer carol = signedUpPeer("Carol");
        PUser user = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        // Ada signs up last. The call's callerId later shows the screens act for her.
        Peer ada = peer(user.getObjectId());
        JSONObject room = ada.createRoom("Chess club");
        String groupId = room.getString("group_id");
        bob.join(room.getString("code"));
        carol.join(room.getString("code"));
        // Three files of three kinds reach the room through Bob: an image, a .doc and a .pdf.
        bob.sendFile(groupId, "chat_send_1.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        bob.sendFile(groupId, "notes.doc", new byte[]{'D'});
        bob.sendFile(groupId, "report.pdf", new byte[]{'%', 'P', 'D', 'F'});

        GroupActivity rooms = Peer.openRoomsList();
        SwipeMenuListView list = rooms.findViewById(R.id.lv_conversations);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Reaches the info screen the way a user does: rooms list, then chat, then a tap on the
        // chat title.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        StartChatActivity chat = Robolectric.buildActivity(StartChatActivity.class, next(StartChatActivity.class)).setup().get();
        chat.findViewById(R.id.lay_action_bar).findViewById(R.id.tv_title).performClick();
        GroupInfoDetails info = Robolectric.buildActivity(GroupInfoDetails.class, next(GroupInfoDetails.class)).setup().get();
        // Ada, Bob and Carol make three members.
        Backend.waitFor(() -> members(info) == 3);
        assertEquals("Ada Lovelace (creator)", ((TextView) row(info, ada.userId).findViewById(R.id.tv_member_name)).getText().toString());
        assertEquals("Bob Test", ((TextView) row(info, bob.userId).findViewById(R.id.tv_member_name)).getText().toString());

        options(info, bob.userId).findViewById(R.id.make_admin_layout).performClick();
        Backend.waitFor(() -> badge(info, bob.userId));
        // The screen stores its admin count in preferences. After the first grant it reads 1, with
        // the default of -1 showing if it was never written.
        assertEquals(1, Preferences.getIntValue(app, Constants.ADMIN_COUNT, -1));
        options(info, bob.userId).findViewById(R.id.remove_admin_layout).performClick();
        Backend.waitFor(() -> !badge(info, bob.userId));

        options(info, carol.userId).findViewById(R.id.delete_layout).performClick();
        // Carol's removal shows both on the screen and as a removemember event with the room's id
        // at Carol's end.
        Backend.waitFor(() -> members(info) == 2 && carol.got.containsKey("removemember"));
        assertEquals(groupId, carol.got.get("removemember").getJSONObject("data").getString("group_id"));

        options(info, bob.userId).findViewById(R.id.call_layout).performClick();
        Intent call = next(CallActivity.class);
        assertEquals(bob.userId, call.getStringExtra("recipientId"));
        assertEquals(ada.userId, call.getStringExtra("callerId"));
        // Sets the call screen up with the intent it was started with, so it must accept those
        // extras.
        Robolectric.buildActivity(CallActivity.class, call).setup();

        // The gallery lists the room's photos once they are on the phone, and its documents.
        info.findViewById(R.id.tv_media).performClick();
        // Sent files are not yet on the phone, so the photos tab is empty.
        Intent media = next(MediaFileActivity.class);
        TextView empty = Robolectric.buildActivity(MediaFileActivity.class, media).setup().get().findViewById(R.id.tv_error);
        assertEquals("No photos found.", empty.getText().toString());
        // Photos are read from a dot-prefixed folder named after the room, under Brinovik in the
        // public pictures directory. One image written there gives one grid cell and hides the
        // error.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brinovik/." + groupId);
        folder.mkdirs();
        Files.write(new File(folder, "chat_send_1.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        MediaFileActivity gallery = Robolectric.buildActivity(MediaFileActivity.class, media).setup().get();
        assertEquals(1, ((GridView) gallery.findViewById(R.id.media_grid)).getAdapter().getCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.tv_error).getVisibility());
        // Only the image is stored, so the documents tab is empty.
        gallery.findViewById(R.id.selectDoc).performClick();
        assertEquals("No documents found.", ((TextView) gallery.findViewById(R.id.tv_error)).getText().toString());

        // Once on the phone, each document row shows its own file, recycled or not, and opens it
        // through the app's file provider with its type.
        Backend.picturesInExternalStorage();
        Files.write(new File(folder, "notes.doc").toPath(), new byte[]{'D'});
        Files.write(new File(folder, "report.pdf").toPath(), new byte[]{'%', 'P', 'D', 'F'});
        // A new gallery instance is built so it reads the folder with both documents now present.
        MediaFileActivity documents = Robolectric.buildActivity(MediaFileActivity.class, media).setup().get();
        documents.findViewById(R.id.selectDoc).performClick();
        ListView docs = documents.findViewById(R.id.doc_grid);
        // Row 0's view is passed in as the recycled view for row 1, so the name must be rebound.
        // The file name is shown without its extension.
        View doc = docs.getAdapter().getView(1, docs.getAdapter().getView(0, null, docs), docs);
        assertEquals("report", ((TextView) doc.findViewById(R.id.file_name)).getText().toString());
        doc.findViewById(R.id.doc_media).performClick();
        // The started activity carries the open intent in EXTRA_INTENT. Its content scheme and pdf
        // type show it goes through a provider with the file's type.
        Intent open = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", open.getData().getScheme());
        assertEquals("application/pdf", open.getType());
    }

    /**
     * Builds the setAdmin payload. The tests use status 1 to grant admin.
     */
    private static JSONObject admin(String groupId, Peer member, int status) throws Exception {
        return new JSONObject().put("group_id", groupId).put("member_id", member.userId).put("admin_status", status);
    }

    /** Make-admin is offered while the room has fewer than 10 admins. */
    @Test
    public void aRoomHasAtMostTenAdmins() throws Exception {
        Peer ada = peer(Backend.signUp(Backend.newPhone(), "Ada", "Lovelace").getObjectId());
        JSONObject room = ada.createRoom("Big room");
        String groupId = room.getString("group_id");
        List<Peer> members = new ArrayList<>();
        // Eleven members on made-up ids, plus Ada, give twelve.
        for (int i = 0; i < 11; i++) {
            members.add(peer("member" + System.nanoTime()));
            members.get(i).join(room.getString("code"));
        }
        // Nine admins are granted on the server. Each reply must carry error 0, or the count below
        // would be off.
        for (int i = 0; i < 9; i++) {
            assertEquals(0, ada.ask("setAdmin", admin(groupId, members.get(i), 1), "setIsAdmin").getInt("error"));
        }

        GroupInfoDetails info = info(room, ada.userId);
        Backend.waitFor(() -> members(info) == 12);
        // The stored count is 9: the creator is not counted among the admins.
        assertEquals(9, Preferences.getIntValue(app, Constants.ADMIN_COUNT, -1));
        options(info, members.get(9).userId).findViewById(R.id.make_admin_layout).performClick();
        // The tenth grant goes through the options dialog and brings the count to 10, the limit.
        Backend.waitFor(() -> badge(info, members.get(9).userId) && Preferences.getIntValue(app, Constants.ADMIN_COUNT, -1) == 10);
        // With 10 admins, the eleventh member is not offered make-admin.
        assertFalse(offers(options(info, members.get(10).userId), R.id.make_admin_layout));
    }

    /** An admin is offered the removal of plain members only, not of the creator or another admin, and no make-admin. */
    @Test
    public void whoMayRemoveWhom() throws Exception {
        Peer ada = signedUpPeer("Ada");
        Peer carol = signedUpPeer("Carol");
        Peer dave = signedUpPeer("Dave");
        Peer bob = peer(Backend.signUp(Backend.newPhone(), "Bob", "Brown").getObjectId());
        JSONObject room = ada.createRoom("Club");
        String groupId = room.getString("group_id");
        for (Peer member : new Peer[]{bob, carol, dave}) {
            member.join(room.getString("code"));
        }
        ada.ask("setAdmin", admin(groupId, bob, 1), "setIsAdmin");
        ada.ask("setAdmin", admin(groupId, carol, 1), "setIsAdmin");

        // Room details are fetched as Bob sees them, and the screen opens for Bob, an admin but
        // not the creator.
        JSONObject asBobSeesIt = bob.ask("groupDetails", new JSONObject().put("group_id", groupId), "groupdetails").getJSONObject("data");
        GroupInfoDetails info = info(asBobSeesIt, bob.userId);
        Backend.waitFor(() -> members(info) == 4);
        // Ada, the creator, cannot be removed by an admin, and neither can Carol, another admin.
        assertFalse(offers(options(info, ada.userId), R.id.delete_layout));
        assertFalse(offers(options(info, carol.userId), R.id.delete_layout));
        Dialog daveOptions = options(info, dave.userId);
        assertTrue(offers(daveOptions, R.id.delete_layout));
        // Dave is a plain member, so Bob may remove him, but Bob is not offered make-admin.
        assertFalse(offers(daveOptions, R.id.make_admin_layout));
        daveOptions.findViewById(R.id.delete_layout).performClick();
        Backend.waitFor(() -> members(info) == 3 && dave.got.containsKey("removemember"));
    }
}
