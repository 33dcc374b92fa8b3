/*
 * Exercises the local SQLite helper through the calls the screens and services make, on the
 * Robolectric application context. Each test starts from the shared instance for user u1. Every
 * helper a test opens is tracked, so tearDown can close them all and clear the static instance,
 * and the next test gets a fresh one. The tests cover rooms (insert, upsert, update, delete) and
 * messages (order, matching a server reply to a local message by temp id, deletion). They also
 * cover upload and download flags, unread and read counts, and a raw query on the users table.
 */
package com.brinovik.app.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.brinovik.app.android.modification.models.AddUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local store of rooms, messages and sync dates, used as the screens and services use it:
 * one database per signed-in user, "Brinovik_" + objectId + ".db".
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Every helper the current test opened, closed together in tearDown.
     */
    private final List<DatabaseHelper> opened = new ArrayList<>();
    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // tearDown nulls DatabaseHelper.mInstance, so this call in the next test does not hand
        // back the helper closed before it.
        db = open(DatabaseHelper.getInstance(context, "Brinovik_u1.db"));
    }

    @After
    public void tearDown() {
        for (DatabaseHelper helper : opened) {
            helper.close();
        }
        // Cleared after the closes, so no later getInstance can return one of the closed helpers.
        DatabaseHelper.mInstance = null;
    }

    /**
     * Registers a helper for closing and returns it, so a construction can be wrapped in place.
     */
    private DatabaseHelper open(DatabaseHelper helper) {
        opened.add(helper);
        return helper;
    }

    /**
     * A minimal room owned by u1 with nothing unread; other fields keep their defaults.
     */
    private static GroupDetail room(String groupId, String title) {
        GroupDetail room = new GroupDetail();
        room.setGroupId(groupId);
        room.setTitle(title);
        room.setUser_id("u1");
        room.setUnreadMsg("0");
        return room;
    }

    /**
     * A text message from u1 with read count "0". chatId may be null for a message the server has
     * not yet acknowledged.
     */
    private static MessageChat message(String groupId, String chatId, String text) {
        MessageChat msg = new MessageChat();
        msg.setGroupId(groupId);
        msg.setChatId(chatId);
        msg.setUserId("u1");
        msg.setMessage(text);
        msg.setMessageType("0");
        msg.setReadCount("0");
        return msg;
    }

    /**
     * Keeps only the bodies, so the order of a list can be compared with a plain list.
     */
    private static List<String> texts(List<MessageChat> messages) {
        List<String> texts = new ArrayList<>();
        for (MessageChat msg : messages) {
            texts.add(msg.getMessage());
        }
        return texts;
    }

    @Test
    public void roomsMessagesAndSyncDateAreKeptPerUser() {
        db.createGroup(room("g1", "Room"));
        // The messages are added as second and then first, yet getChatList yields first and then
        // second. The third argument is 1 only for "first", and the unread count later reads 1.
        db.addChatMessage("1700000000002", message("g1", "c2", "second"), 0, 0);
        db.addChatMessage("1700000000001", message("g1", "c1", "first"), 1, 0);
        // Sync dates are kept for g1 and g2. g1's date is then moved on, while g2 keeps its first
        // date.
        db.SyncDataByDate("g1", "u1", "2024-01-01T00:00:00.000Z");
        db.SyncDataByDate("g2", "u1", "2024-01-01T00:00:00.000Z");
        db.updateSyncDate("g1", "u1", "2024-01-03T00:00:00.000Z");
        db.updateSyncDate("g3", "u1", "2024-01-03T00:00:00.000Z"); // no date kept for g3: nothing to update

        // a service opens the same user's file with its own helper
        DatabaseHelper service = open(new DatabaseHelper(context, "Brinovik_u1.db"));
        // A second helper on the same file sees everything the shared instance wrote, so the data
        // lives in the file and not in the instance.
        assertEquals("Room", service.getCurrrentGroup("g1").getTitle());
        assertEquals(Arrays.asList("first", "second"), texts(service.getChatList("g1")));
        assertEquals(1, service.getUnreadMessageCount("g1"));
        assertEquals("2024-01-03T00:00:00.000Z", service.getSyncDate("g1", "u1"));
        assertEquals("2024-01-01T00:00:00.000Z", service.getSyncDate("g2", "u1"));
        assertNull(service.getSyncDate("g3", "u1"));

        // A different file name means a separate database, with no rooms and no g1 messages.
        DatabaseHelper otherUser = open(new DatabaseHelper(context, "Brinovik_u2.db"));
        assertTrue(otherUser.getAllGroup().isEmpty());
        assertTrue(otherUser.getChatList("g1").isEmpty());
    }

    @Test
    public void roomsAreInsertedOnceThenUpdatedAndDeletedByGroupId() {
        // Two upserts for g1 leave a single row with the later title. g2 makes the count two.
        db.insertUpdateGroup(room("g1", "Old"));
        db.insertUpdateGroup(room("g1", "New"));
        db.insertUpdateGroup(room("g2", "Other"));
        assertEquals(2, db.getAllGroup().size());
        assertEquals("New", db.getCurrrentGroup("g1").getTitle());

        GroupDetail changed = room("g1", "Renamed");
        changed.setMemberCount("3");
        // updateGroup finds the row by group id and rewrites both the title and the member count.
        db.updateGroup(changed);
        assertEquals("Renamed", db.getCurrrentGroup("g1").getTitle());
        assertEquals("3", db.getCurrrentGroup("g1").getMemberCount());

        db.addChatMessage("1", message("g1", "c1", "hi"), 0, 0);
        // Messages and the room are removed by separate calls: deleteGroupChat clears g1's
        // messages, and deleteGroup removes its room row.
        db.deleteGroupChat("g1");
        db.deleteGroup(changed);
        assertEquals(1, db.getAllGroup().size());
        // A missing room comes back as an empty object with a null group id, not as null.
        assertNull(db.getCurrrentGroup("g1").getGroupId());
        assertTrue(db.getChatList("g1").isEmpty());
    }

    @Test
    public void messagesAreMatchedByChatIdOrTempIdAndDeletedByChatId() {
        // insertUpdateChatMessage updates a known chat id instead of adding a row
        db.insertUpdateChatMessage("1700000000001", message("g1", "c1", "draft"), 0, 0);
        db.insertUpdateChatMessage("1700000000001", message("g1", "c1", "edited"), 0, 0);
        // The second call replaced the first row, so only one row with the edited text remains.
        assertEquals(Arrays.asList("edited"), texts(db.getChatList("g1")));

        // a message sent from here has no chat id until the server answers with its tempChatId
        MessageChat local = message("g1", null, "local");
        local.setTempChatId("t1");
        db.addChatMessage("1700000000002", local, 0, 0);
        // The server's copy has the real chat id c2 and the same temp id t1. updateLocalMessage
        // finds the local row by t1 and gives it c2 without adding a row, so the count stays 2.
        MessageChat fromServer = message("g1", "c2", "local");
        fromServer.setTempChatId("t1");
        db.updateLocalMessage(fromServer, 0);
        List<MessageChat> chat = db.getChatList("g1");
        assertEquals(2, chat.size());
        // The local message has the higher first argument, so it is the second row.
        assertEquals("c2", chat.get(1).getChatId());

        // deleteChat takes the message object, while deleteChatById takes only the chat id. After
        // both, the list is empty.
        db.deleteChat(chat.get(0));
        db.deleteChatById("c2");
        assertTrue(db.getChatList("g1").isEmpty());
    }

    @Test
    public void uploadAndDownloadFlagsReadBackAsWritten() {
        MessageChat done = message("g1", "c1", "http://host/a.jpg");
        done.setUpload(true);
        done.setDownload(true);
        MessageChat pending = message("g1", "c2", "");
        db.addChatMessage("1700000000001", done, 0, 0);
        db.addChatMessage("1700000000002", pending, 0, 0);
        List<MessageChat> chat = db.getChatList("g1");
        // The flags read back as written: those set true come back true, and those never set come
        // back false.
        assertTrue(chat.get(0).isUpload());
        assertTrue(chat.get(0).isDownload());
        assertFalse(chat.get(1).isUpload());
        assertFalse(chat.get(1).isDownload());

        // the upload service marks the local copy uploaded, the download receiver downloaded
        pending.setUpload(true);
        // updateChatMessage writes pending's new upload flag, while updateDownloadStatus sets the
        // download flag from the chat id alone.
        db.updateChatMessage(pending, 0);
        db.updateDownloadStatus("c2");
        assertTrue(db.getChatList("g1").get(1).isUpload());
        assertTrue(db.getChatList("g1").get(1).isDownload());
        // The last message of g1 for u1 is c2, so it carries the upload flag just set.
        assertTrue(db.getLastMessage("g1", "u1").isUpload());
    }

    @Test
    public void unreadCountsAndReadCounts() {
        db.addChatMessage("1", message("g1", "c1", "a"), 1, 0);
        db.addChatMessage("2", message("g1", "c2", "b"), 1, 0);
        db.addChatMessage("3", message("g2", "c3", "c"), 1, 0);
        // g1 has two messages added as unread, and g2's single one is counted separately.
        assertEquals(2, db.getUnreadMessageCount("g1"));

        // The unread reset applies to g1 only, so g2 still counts 1.
        db.unReadGroupMessage("g1", "u1");
        assertEquals(0, db.getUnreadMessageCount("g1"));
        assertEquals(1, db.getUnreadMessageCount("g2"));

        // c1's read count is set to "4", then every g1 message gains one: c1 goes to "5" and c2
        // from "0" to "1". The decrement then takes c1 back to "4".
        db.updateReadCount("c1", "4");
        db.updateReadCountPlus("g1");
        assertEquals("5", db.getChatList("g1").get(0).getReadCount());
        assertEquals("1", db.getChatList("g1").get(1).getReadCount());
        db.updateReadCountMinus("g1");
        assertEquals("4", db.getChatList("g1").get(0).getReadCount());
    }

    @Test
    public void createUserStoresTheUser() {
        // The user is built from JSON, so its fields are filled by their serialized names.
        db.createUser(new Gson().fromJson("{\"user_id\":\"u1\",\"first_name\":\"Ada\",\"phone_number\":\"+15550001\"}", AddUser.class));
        // Checked with raw SQL on the brinovik_user table by user_id.
        Cursor users = db.getReadableDatabase().rawQuery("SELECT first_name FROM brinovik_user WHERE user_id = ?", new String[]{"u1"});
        assertTrue(users.moveToFirst());
        assertEquals("Ada", users.getString(0));
        users.close();
    }
}
