/*
 * Persists chat groups, their messages, per-user sync dates and the user in SQLite, turning model
 * objects into ContentValues on write and rebuilding them column by column from cursors on read.
 * Groups are matched by group_id and messages by chat_id. A message that has no chat_id yet is
 * found by group_id plus tempChatId until updateLocalMessage writes one. The chat column version
 * doubles as an unread flag: writers store their messageType argument there, getUnreadMessageCount
 * counts the rows holding 1 and unReadGroupMessage resets them to 0. Message lists are ordered by
 * the caller-supplied sortChatId, and callers can share one helper through getInstance.
 */
package com.brinovik.app.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brinovik.app.android.modification.models.AddUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.services.NotificationModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local store for four tables: groups, chat messages, per-group sync dates and the user.
 * getWritableDatabase() is called even for reads, so the first call of any method may run onCreate
 * or onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * The schema version SQLiteOpenHelper sees.
     */
    private static final int VERSION_NUMBER = 9;
    /**
     * Filled lazily by getInstance and then handed to every caller. Because it is public and
     * non-final, other code can also read or replace it directly.
     */
    public static DatabaseHelper mInstance;

    /**
     * Public, so a caller can still build a helper for another database name without going through
     * getInstance.
     */
    public DatabaseHelper(Context context, String dbName) {
        // A null CursorFactory makes SQLite return standard cursors. onUpgrade runs when
        // VERSION_NUMBER differs from the version stored in the database file.
        super(context, dbName, null, VERSION_NUMBER);
    }

    /**
     * The first call fixes the context and the database name. Later calls return that same
     * instance even if they pass another dbName. For example, getInstance(ctx, "a.db") followed by
     * getInstance(ctx, "b.db") gives the helper for a.db both times.
     */
    public static DatabaseHelper getInstance(Context ctx, String dbName) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx, dbName);
        }
        return mInstance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet, triggered by the
     * first getWritableDatabase or getReadableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // group_id has no UNIQUE constraint, so there is one row per group only while writers
        // check first, as insertUpdateGroup does. The UNIQUE(_id) clause changes nothing for
        // inserts here, because _id is never supplied and AUTOINCREMENT assigns it. Every column
        // except version is TEXT, including the counts.
        db.execSQL("CREATE TABLE brinovik_group ( _id INTEGER PRIMARY KEY AUTOINCREMENT, member_count TEXT, unread_msg TEXT, message_type TEXT, group_image TEXT,user_id TEXT, group_id TEXT, valid TEXT, mime_type TEXT, last_message TEXT,  room_description TEXT, code_date TEXT,  msg_date TEXT, created_at TEXT ,  updated_at TEXT,  code TEXT, code_type TEXT, title TEXT,  creator TEXT,version INTEGER,  UNIQUE (_id) ON CONFLICT REPLACE )");

        // chat_id is not unique either, and it stays NULL for rows written before a chat id is
        // known. version receives the writers' messageType argument and is read back as the unread
        // flag. readCount is INTEGER, so the plus and minus updates can do arithmetic on it.
        // sortChatId is TEXT, so ORDER BY compares it as a string.
        db.execSQL("CREATE TABLE brinovik_chat ( _id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, sno TEXT, chat_id TEXT,user_id TEXT,message TEXT, mime_type TEXT, thumbnail_key TEXT, message_type TEXT, created_at TEXT,  nickname TEXT, user_image TEXT,  version INTEGER,  local_path TEXT,  is_upload TEXT,  is_download TEXT,  isAutoDownload INTEGER,  tempChatId TEXT,  readCount INTEGER,  sortChatId TEXT,  UNIQUE (_id) ON CONFLICT REPLACE )");

        // Each call of SyncDataByDate adds one row here. Nothing makes the group_id and user_id
        // pair unique, so repeated inserts leave several dates for one pair.
        db.execSQL("CREATE TABLE brinovik_sync_chat ( _id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, group_id TEXT,  sync_date TEXT,  UNIQUE (_id) ON CONFLICT REPLACE )");

        // The table createUser writes to.
        db.execSQL(BrinovikContract.CREATE_BRINOVIK_USER_TABLE);
    }

    /**
     * Every upgrade is destructive: all four tables are dropped and recreated empty. No downgrade
     * handler exists, so SQLiteOpenHelper's default behaviour applies when the version goes down.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before onCreate runs because its CREATE TABLE statements have no
        // IF NOT EXISTS and would fail on tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS brinovik_group");
        db.execSQL("DROP TABLE IF EXISTS brinovik_chat");
        db.execSQL("DROP TABLE IF EXISTS brinovik_sync_chat");
        db.execSQL("DROP TABLE IF EXISTS brinovik_user");
        onCreate(db);
    }

    /**
     * Upserts one group by group_id, writing the same eighteen columns in both branches. The
     * table's version column is never written, so it stays NULL on insert. A failed insert returns
     * -1, which this void method does not pass on.
     */
    public void insertUpdateGroup(GroupDetail user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("member_count", user.getMemberCount());
        values.put("unread_msg", user.getUnreadMsg());
        values.put("message_type", user.getMessageType());
        values.put("group_image", user.getGroupImage());
        values.put("user_id", user.getUser_id());
        values.put("group_id", user.getGroupId());
        values.put("valid", user.getValid());
        values.put("mime_type", user.getMimeType());
        values.put("last_message", user.getLastMessage());
        values.put("room_description", user.getRoomDescription());
        values.put("code_date", user.getCodeDate());
        values.put("msg_date", user.getMsgDate());
        values.put("created_at", user.getCreatedAt());
        values.put("updated_at", user.getUpdatedAt());
        values.put("code", user.getCode());
        values.put("code_type", user.getCodeType());
        values.put("title", user.getTitle());
        values.put("creator", user.getCreator());

        // The existence check and the write are separate statements. If isGroupExist reports false
        // because its query threw, the insert branch runs even for a stored group. The update
        // branch rewrites every row that shares this group_id.
        if (isGroupExist(user.getGroupId())) {
            db.update("brinovik_group", values, "group_id =?", new String[]{user.getGroupId()});
        } else {
            db.insert("brinovik_group", null, values);
        }
    }

    /**
     * Returns true when at least one brinovik_group row has this group_id. moveToFirst is false
     * for an empty cursor, which is the not-found case. Any exception, including a failing query,
     * is swallowed and reported as false.
     */
    private boolean isGroupExist(String groupId) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.query("brinovik_group",
                    new String[]{"group_id"},
                    "group_id =?",
                    new String[]{groupId}, null, null, null);

            if (c != null) {
                boolean returnValue = c.moveToFirst();
                c.close();
                return returnValue;
            }
            return false;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Writes the same columns as insertUpdateGroup but without an existence check. Calling it for
     * a group_id that is already stored adds a second row, and getCurrrentGroup would then return
     * the values of whichever row the cursor reads last.
     */
    public void createGroup(GroupDetail user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("member_count", user.getMemberCount());
        values.put("unread_msg", user.getUnreadMsg());
        values.put("message_type", user.getMessageType());
        values.put("group_image", user.getGroupImage());
        values.put("user_id", user.getUser_id());
        values.put("group_id", user.getGroupId());
        values.put("valid", user.getValid());
        values.put("mime_type", user.getMimeType());
        values.put("last_message", user.getLastMessage());
        values.put("room_description", user.getRoomDescription());
        values.put("code_date", user.getCodeDate());
        values.put("msg_date", user.getMsgDate());
        values.put("created_at", user.getCreatedAt());
        values.put("updated_at", user.getUpdatedAt());
        values.put("code", user.getCode());
        values.put("code_type", user.getCodeType());
        values.put("title", user.getTitle());
        values.put("creator", user.getCreator());
        db.insert("brinovik_group", null, values);
    }

    /**
     * Reads every row with this group_id into one object, so when several rows match, each
     * overwrites the previous one and the last row in cursor order wins. With no match, the
     * freshly built GroupDetail comes back unchanged and never null. String.valueOf turns a null
     * groupId into the text "null", which is then matched literally.
     */
    public GroupDetail getCurrrentGroup(String groupId) {
        GroupDetail user = new GroupDetail();
        String query = "SELECT * FROM brinovik_group WHERE group_id=?";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            if (cursor.moveToFirst()) {
                do {
                    user.setMemberCount(cursor.getString(cursor.getColumnIndex("member_count")));
                    user.setUnreadMsg(cursor.getString(cursor.getColumnIndex("unread_msg")));
                    user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                    user.setGroupImage(cursor.getString(cursor.getColumnIndex("group_image")));
                    user.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                    user.setValid(cursor.getString(cursor.getColumnIndex("valid")));
                    user.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                    user.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message")));
                    user.setRoomDescription(cursor.getString(cursor.getColumnIndex("room_description")));
                    user.setCodeDate(cursor.getString(cursor.getColumnIndex("code_date")));
                    user.setMsgDate(cursor.getString(cursor.getColumnIndex("msg_date")));
                    user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                    user.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                    user.setCode(cursor.getString(cursor.getColumnIndex("code")));
                    user.setCodeType(cursor.getString(cursor.getColumnIndex("code_type")));
                    user.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    user.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
                    // _id is the autoincrement row id and is the only column read with getLong. It
                    // is not the group_id read above.
                    user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Returns one GroupDetail per row in the order SQLite yields, because the query has no ORDER
     * BY. An empty table gives an empty list.
     */
    public List<GroupDetail> getAllGroup() {
        List<GroupDetail> userList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM brinovik_group", null);
            if (cursor.getCount() != 0) {
                // A fresh cursor sits before the first row, so moveToNext visits each row exactly
                // once.
                while (cursor.moveToNext()) {
                    GroupDetail user = new GroupDetail();
                    user.setMemberCount(cursor.getString(cursor.getColumnIndex("member_count")));
                    user.setUnreadMsg(cursor.getString(cursor.getColumnIndex("unread_msg")));
                    user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                    user.setGroupImage(cursor.getString(cursor.getColumnIndex("group_image")));
                    user.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                    user.setValid(cursor.getString(cursor.getColumnIndex("valid")));
                    user.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                    user.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message")));
                    user.setRoomDescription(cursor.getString(cursor.getColumnIndex("room_description")));
                    user.setCodeDate(cursor.getString(cursor.getColumnIndex("code_date")));
                    user.setMsgDate(cursor.getString(cursor.getColumnIndex("msg_date")));
                    user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                    user.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                    user.setCode(cursor.getString(cursor.getColumnIndex("code")));
                    user.setCodeType(cursor.getString(cursor.getColumnIndex("code_type")));
                    user.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    user.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
                    user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    userList.add(user);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * Overwrites all eighteen group columns on the rows matching group_id. Unlike
     * insertUpdateGroup it never inserts, so an unknown group changes zero rows and nothing
     * reports that.
     */
    public void updateGroup(GroupDetail user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("member_count", user.getMemberCount());
        values.put("unread_msg", user.getUnreadMsg());
        values.put("message_type", user.getMessageType());
        values.put("group_image", user.getGroupImage());
        values.put("user_id", user.getUser_id());
        values.put("group_id", user.getGroupId());
        values.put("valid", user.getValid());
        values.put("mime_type", user.getMimeType());
        values.put("last_message", user.getLastMessage());
        values.put("room_description", user.getRoomDescription());
        values.put("code_date", user.getCodeDate());
        values.put("msg_date", user.getMsgDate());
        values.put("created_at", user.getCreatedAt());
        values.put("updated_at", user.getUpdatedAt());
        values.put("code", user.getCode());
        values.put("code_type", user.getCodeType());
        values.put("title", user.getTitle());
        values.put("creator", user.getCreator());
        db.update("brinovik_group", values, "group_id = ?", new String[]{user.getGroupId()});
    }

    /**
     * Changes only unread_msg and leaves every other column as stored. The value is whatever
     * string the model holds, and null stores NULL.
     */
    public void updateUnreadGroupCount(GroupDetail user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unread_msg", user.getUnreadMsg());
        db.update("brinovik_group", values, "group_id = ?", new String[]{user.getGroupId()});
    }

    /**
     * Sets only member_count, taking both the key and the value from the model. The overload below
     * takes them as plain strings.
     */
    public void updateGroupCount(GroupDetail user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("member_count", user.getMemberCount());
        db.update("brinovik_group", values, "group_id = ?", new String[]{user.getGroupId()});
    }

    /**
     * Adds one to readCount on every message of the group, not on a single message. SQLite
     * converts the bound text "1" to a number for the addition, so a readCount of 4 becomes 5. A
     * NULL readCount stays NULL.
     */
    public void updateReadCountPlus(String groupId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE brinovik_chat SET readCount = readCount + ? WHERE group_id = ?", new String[]{"1", groupId});
    }

    public void updateReadCountMinus(String groupId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Subtracts one from every message of the group and has no lower bound, so a readCount of
        // 0 becomes -1.
        db.execSQL("UPDATE brinovik_chat SET readCount = readCount - ? WHERE group_id = ?", new String[]{"1", groupId});
    }

    /**
     * Writes the given string as member_count without reading any model. A null count stores NULL.
     */
    public void updateGroupCount(String groupId, String count) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("member_count", count);
        db.update("brinovik_group", values, "group_id = ?", new String[]{groupId});
    }

    /**
     * Only the group's id comes from the first argument; all six columns come from the message.
     * The message's created_at fills msg_date, created_at and updated_at alike, and unread_msg is
     * left untouched.
     */
    public void updateGroupLastMessage(GroupDetail user, MessageChat msg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_type", msg.getMessageType());
        values.put("mime_type", msg.getMimeType());
        values.put("last_message", msg.getMessage());
        values.put("msg_date", msg.getCreatedAt());
        values.put("created_at", msg.getCreatedAt());
        values.put("updated_at", msg.getCreatedAt());
        db.update("brinovik_group", values, "group_id = ?", new String[]{user.getGroupId()});
    }

    /**
     * Works like updateGroupLastMessage but reads the message from SendMessage.getData() and also
     * sets unread_msg to the passed count. Any exception, such as one from a null getData(), is
     * printed and swallowed, so the caller gets no sign that nothing was written.
     */
    public void updateLastGroupMessage(SendMessage user, String unreadMsgCount) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("message_type", user.getData().getMessageType());
            values.put("mime_type", user.getData().getMimeType());
            values.put("last_message", user.getData().getMessage());
            values.put("msg_date", user.getData().getCreatedAt());
            values.put("created_at", user.getData().getCreatedAt());
            values.put("updated_at", user.getData().getCreatedAt());
            values.put("unread_msg", unreadMsgCount);

            // The group is keyed by the group id inside the message payload, so the payload must
            // carry the id of the group row to change.
            db.update("brinovik_group", values, "group_id = ?", new String[]{user.getData().getGroupId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same column set as updateLastGroupMessage, fed from a NotificationModel, with
     * message_type taken from getMessage_type_id(). There is no try/catch here, so failures reach
     * the caller.
     */
    public void updateLastGroupMessageByNotification(NotificationModel user, String unreadMsgCount) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("message_type", user.getMessage_type_id());
        values.put("mime_type", user.getMime_type());
        values.put("last_message", user.getMessage());
        values.put("msg_date", user.getCreated_at());
        values.put("created_at", user.getCreated_at());
        values.put("updated_at", user.getCreated_at());
        values.put("unread_msg", unreadMsgCount);

        db.update("brinovik_group", values, "group_id = ?", new String[]{user.getGroup_id()});
    }

    /**
     * Runs the same query and mapping as getCurrrentGroup: the last matching row wins, and an
     * empty GroupDetail comes back when nothing matches.
     */
    public GroupDetail getUpdatedGroup(String groupId) {
        GroupDetail data = new GroupDetail();
        String query = "SELECT * FROM brinovik_group WHERE group_id=?";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            if (cursor.moveToFirst()) {
                do {
                    data.setMemberCount(cursor.getString(cursor.getColumnIndex("member_count")));
                    data.setUnreadMsg(cursor.getString(cursor.getColumnIndex("unread_msg")));
                    data.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                    data.setGroupImage(cursor.getString(cursor.getColumnIndex("group_image")));
                    data.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    data.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                    data.setValid(cursor.getString(cursor.getColumnIndex("valid")));
                    data.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                    data.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message")));
                    data.setRoomDescription(cursor.getString(cursor.getColumnIndex("room_description")));
                    data.setCodeDate(cursor.getString(cursor.getColumnIndex("code_date")));
                    data.setMsgDate(cursor.getString(cursor.getColumnIndex("msg_date")));
                    data.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                    data.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                    data.setCode(cursor.getString(cursor.getColumnIndex("code")));
                    data.setCodeType(cursor.getString(cursor.getColumnIndex("code_type")));
                    data.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    data.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
                    data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Counts the group's messages whose version is 1. The message writers store their messageType
     * argument in version, and unReadGroupMessage resets it to 0. SELECT * is used only for
     * getCount. On any exception the count stays 0.
     */
    public int getUnreadMessageCount(String groupId) {
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? AND version=1";
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Refreshes the group's last-message columns from a MessageChat and rewrites group_id with the
     * same value it matches on. Unlike updateGroupLastMessage, it leaves updated_at and unread_msg
     * as stored.
     */
    public void updateLastMessageGroup(MessageChat user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_type", user.getMessageType());
        values.put("group_id", user.getGroupId());
        values.put("mime_type", user.getMimeType());
        values.put("last_message", user.getMessage());
        values.put("msg_date", user.getCreatedAt());
        values.put("created_at", user.getCreatedAt());
        db.update("brinovik_group", values, "group_id = ?", new String[]{user.getGroupId()});
    }

    /**
     * Deletes only the group rows. The group's messages in brinovik_chat and its sync rows stay;
     * deleteGroupChat removes the messages.
     */
    public void deleteGroup(GroupDetail user) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("brinovik_group", "group_id = ?", new String[]{user.getGroupId()});
    }

    /**
     * Upserts one message by chat_id. The return value means two things: the count of updated rows
     * when the chat_id already exists, or else the new rowid from insert, or -1 if the insert
     * failed. is_download is not written, so a new row holds NULL there and an updated row keeps
     * its flag. uniqueNo becomes sortChatId, the key every list query orders by.
     */
    public long insertUpdateChatMessage(String uniqueNo, MessageChat user, int messageType, int isAutoSave) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", user.getGroupId());
        values.put("sno", user.getSno());
        values.put("chat_id", user.getChatId());
        values.put("user_id", user.getUserId());
        values.put("message", user.getMessage());
        values.put("mime_type", user.getMimeType());
        values.put("thumbnail_key", user.getThumbnailKey());
        values.put("message_type", user.getMessageType());
        values.put("created_at", user.getCreatedAt());
        values.put("nickname", user.getNickname());
        values.put("user_image", user.getUserImage());
        values.put("version", messageType);
        values.put("local_path", user.getLocalPath());
        // String.valueOf(boolean) stores "true" or "false", the exact text the readers compare
        // with equalsIgnoreCase.
        values.put("is_upload", String.valueOf(user.isUpload()));
        values.put("isAutoDownload", isAutoSave);
        values.put("tempChatId", user.getTempChatId());
        values.put("sortChatId", uniqueNo);
        // getReadCount maps a null count to 0 and parses anything else, so a non-numeric string
        // throws NumberFormatException before any write happens.
        values.put("readCount", getReadCount(user.getReadCount()));

        long value = 0;
        // When isChatMessageExist returns false for any reason, including an exception it
        // swallowed, the insert branch runs and adds a row.
        if (isChatMessageExist(user.getChatId()))
            value = db.update("brinovik_chat", values, "chat_id =?", new String[]{user.getChatId()});
        else
            value = db.insert("brinovik_chat", null, values);
        return value;
    }

    /**
     * Uses the same pattern as isGroupExist, on brinovik_chat.chat_id. It returns true for at
     * least one match, and false for none or on any exception.
     */
    private boolean isChatMessageExist(String chatId) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.query("brinovik_chat",
                    new String[]{"chat_id"},
                    "chat_id =?",
                    new String[]{chatId}, null, null, null);

            if (c != null) {
                boolean returnValue = c.moveToFirst();
                c.close();
                return returnValue;
            }
            return false;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Updates by chat_id and returns the number of rows changed, 0 when none match. version,
     * local_path, is_download and sortChatId are not in the values, so the unread flag, the stored
     * path and the sort position survive the update.
     */
    public long updateChatMessage(String uniqueNo, MessageChat user, int messageType, int isAutoSave) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", user.getGroupId());
        values.put("sno", user.getSno());
        values.put("chat_id", user.getChatId());
        values.put("user_id", user.getUserId());
        values.put("message", user.getMessage());
        values.put("mime_type", user.getMimeType());
        values.put("thumbnail_key", user.getThumbnailKey());
        values.put("message_type", user.getMessageType());
        values.put("created_at", user.getCreatedAt());
        values.put("nickname", user.getNickname());
        values.put("user_image", user.getUserImage());
        values.put("is_upload", String.valueOf(user.isUpload()));
        values.put("isAutoDownload", isAutoSave);
        values.put("tempChatId", user.getTempChatId());
        values.put("readCount", getReadCount(user.getReadCount()));

        return db.update("brinovik_chat", values, "chat_id = ?", new String[]{user.getChatId()});
    }

    /**
     * Always inserts without checking chat_id, so calling it twice for one message gives two rows.
     * It is the only message writer here that also stores is_download. It returns the new rowid,
     * or -1 on failure.
     */
    public long addChatMessage(String uniqueNo, MessageChat user, int messageType, int isAutoSave) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", user.getGroupId());
        values.put("sno", user.getSno());
        values.put("chat_id", user.getChatId());
        values.put("user_id", user.getUserId());
        values.put("message", user.getMessage());
        values.put("mime_type", user.getMimeType());
        values.put("thumbnail_key", user.getThumbnailKey());
        values.put("message_type", user.getMessageType());
        values.put("created_at", user.getCreatedAt());
        values.put("nickname", user.getNickname());
        values.put("user_image", user.getUserImage());
        values.put("version", messageType);
        values.put("local_path", user.getLocalPath());
        values.put("is_upload", String.valueOf(user.isUpload()));
        values.put("is_download", String.valueOf(user.isDownload()));
        values.put("isAutoDownload", isAutoSave);
        values.put("tempChatId", user.getTempChatId());
        values.put("sortChatId", uniqueNo);
        values.put("readCount", getReadCount(user.getReadCount()));

        return db.insert("brinovik_chat", null, values);
    }

    /**
     * Finds the row by group_id plus tempChatId and overwrites it. This is how a row listed by
     * getLocalChatList, whose chat_id is NULL, can receive one. The messageType argument goes into
     * both version and isAutoDownload. sortChatId is not changed, so the message keeps its place
     * in getChatList order.
     */
    public void updateLocalMessage(MessageChat user, int messageType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", user.getGroupId());
        values.put("sno", user.getSno());
        values.put("chat_id", user.getChatId());
        values.put("user_id", user.getUserId());
        values.put("message", user.getMessage());
        values.put("mime_type", user.getMimeType());
        values.put("thumbnail_key", user.getThumbnailKey());
        values.put("message_type", user.getMessageType());
        values.put("created_at", user.getCreatedAt());
        values.put("nickname", user.getNickname());
        values.put("user_image", user.getUserImage());
        values.put("version", messageType);
        values.put("local_path", user.getLocalPath());
        values.put("is_upload", String.valueOf(user.isUpload()));
        values.put("isAutoDownload", messageType);
        values.put("tempChatId", user.getTempChatId());
        values.put("readCount", getReadCount(user.getReadCount()));

        // Both the group and the tempChatId must match. A tempChatId reused in another group
        // leaves that group's row alone.
        db.update("brinovik_chat", values, "group_id =? and tempChatId=?", new String[]{user.getGroupId(),
                user.getTempChatId()});
    }

    /**
     * Overwrites the row matching chat_id with the same columns as updateLocalMessage, again
     * copying messageType into both version and isAutoDownload. sortChatId and is_download keep
     * their stored values.
     */
    public void updateChatMessage(MessageChat user, int messageType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", user.getGroupId());
        values.put("sno", user.getSno());
        values.put("chat_id", user.getChatId());
        values.put("user_id", user.getUserId());
        values.put("message", user.getMessage());
        values.put("mime_type", user.getMimeType());
        values.put("thumbnail_key", user.getThumbnailKey());
        values.put("message_type", user.getMessageType());
        values.put("created_at", user.getCreatedAt());
        values.put("nickname", user.getNickname());
        values.put("user_image", user.getUserImage());
        values.put("version", messageType);
        values.put("local_path", user.getLocalPath());
        values.put("is_upload", String.valueOf(user.isUpload()));
        values.put("isAutoDownload", messageType);
        values.put("tempChatId", user.getTempChatId());
        values.put("readCount", getReadCount(user.getReadCount()));

        db.update("brinovik_chat", values, "chat_id=?", new String[]{user.getChatId()});

    }

    /**
     * Returns the whole conversation in ascending sortChatId order. That column is TEXT, so the
     * comparison goes character by character: "10" sorts before "9". The order matches numeric
     * order only when the keys have equal length.
     */
    public List<MessageChat> getChatList(String groupId) {
        List<MessageChat> userList = new ArrayList<MessageChat>();
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? ORDER BY sortChatId ASC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            // The null check on the cursor only guards the loop; an empty result ends the loop at
            // once and gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                MessageChat user = new MessageChat();

                user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                user.setSno(cursor.getString(cursor.getColumnIndex("sno")));
                user.setChatId(cursor.getString(cursor.getColumnIndex("chat_id")));
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                user.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                user.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                user.setThumbnailKey(cursor.getString(cursor.getColumnIndex("thumbnail_key")));
                user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                user.setUserImage(cursor.getString(cursor.getColumnIndex("user_image")));
                user.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));

                // Every message writer here stores is_upload as "true" or "false" through
                // String.valueOf, so those rows are non-null. A NULL in this column would throw
                // NullPointerException at equalsIgnoreCase.
                if (cursor.getString(cursor.getColumnIndex("is_upload")).equalsIgnoreCase("true"))
                    user.setUpload(true);
                else
                    user.setUpload(false);

                // is_download is NULL unless addChatMessage or updateDownloadStatus wrote it,
                // which is why this check is needed. When it is NULL, the model's download flag
                // keeps its default.
                if (cursor.getString(cursor.getColumnIndex("is_download")) != null) {
                    if (cursor.getString(cursor.getColumnIndex("is_download")).equalsIgnoreCase("true"))
                        user.setDownload(true);
                    else
                        user.setDownload(false);
                }

                user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                // version is handed to the model as its unread marker, and isAutoDownload as the
                // auto-save value the writers received.
                user.setUnReadMessage(cursor.getInt(cursor.getColumnIndex("version")));
                user.setAutoSaveAttachment(cursor.getInt(cursor.getColumnIndex("isAutoDownload")));
                user.setTempChatId(cursor.getString(cursor.getColumnIndex("tempChatId")));
                user.setSortId(cursor.getString(cursor.getColumnIndex("sortChatId")));
                // The integer readCount goes back to the model as a string, so 3 becomes "3".
                user.setReadCount("" + cursor.getInt(cursor.getColumnIndex("readCount")));

                userList.add(user);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * Pages backwards from the newest messages, five rows per page, with offset = (page - 1) * 5.
     * Page 1 reads the 5 newest rows, and page 3 skips 10 and reads rows 11 to 15 counted from the
     * newest. Pages are numbered from 1. Each page is reversed before it is returned, so it reads
     * oldest first, the same direction as getChatList.
     */
    public List<MessageChat> getChatByLimit(String groupId, int page) {
        List<MessageChat> userList = new ArrayList<>();
        int limit = 5;
        int offset = (page - 1) * limit;

        // limit and offset are concatenated into the SQL as numbers, and only groupId is bound as
        // a parameter.
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? ORDER BY sortChatId DESC LIMIT " + limit + " OFFSET " + offset;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            while (cursor != null && cursor.moveToNext()) {
                MessageChat user = new MessageChat();

                user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                user.setSno(cursor.getString(cursor.getColumnIndex("sno")));
                user.setChatId(cursor.getString(cursor.getColumnIndex("chat_id")));
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                user.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                user.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                user.setThumbnailKey(cursor.getString(cursor.getColumnIndex("thumbnail_key")));
                user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                user.setUserImage(cursor.getString(cursor.getColumnIndex("user_image")));
                user.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));

                if (cursor.getString(cursor.getColumnIndex("is_upload")).equalsIgnoreCase("true"))
                    user.setUpload(true);
                else
                    user.setUpload(false);

                if (cursor.getString(cursor.getColumnIndex("is_download")) != null) {
                    if (cursor.getString(cursor.getColumnIndex("is_download")).equalsIgnoreCase("true"))
                        user.setDownload(true);
                    else
                        user.setDownload(false);
                }

                user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                user.setUnReadMessage(cursor.getInt(cursor.getColumnIndex("version")));
                user.setAutoSaveAttachment(cursor.getInt(cursor.getColumnIndex("isAutoDownload")));
                user.setTempChatId(cursor.getString(cursor.getColumnIndex("tempChatId")));
                user.setSortId(cursor.getString(cursor.getColumnIndex("sortChatId")));
                user.setReadCount("" + cursor.getInt(cursor.getColumnIndex("readCount")));

                userList.add(user);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reversing turns the DESC page back into ascending order. For example, sortChatId values
        // read as 9, 8, 7, 6, 5 come back as 5, 6, 7, 8, 9.
        Collections.reverse(userList);
        return userList;
    }

    /**
     * Maps rows the same way as getChatList but keeps only rows whose message_type is 1. The
     * column has TEXT affinity, so SQLite compares the literal 1 as text and matches rows stored
     * with the string "1".
     */
    public List<MessageChat> getChatImageDocList(String groupId) {
        List<MessageChat> userList = new ArrayList<MessageChat>();
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? AND message_type= 1 ORDER BY sortChatId ASC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            while (cursor != null && cursor.moveToNext()) {
                MessageChat user = new MessageChat();

                user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                user.setSno(cursor.getString(cursor.getColumnIndex("sno")));
                user.setChatId(cursor.getString(cursor.getColumnIndex("chat_id")));
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                user.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                user.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                user.setThumbnailKey(cursor.getString(cursor.getColumnIndex("thumbnail_key")));
                user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                user.setUserImage(cursor.getString(cursor.getColumnIndex("user_image")));
                user.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));

                if (cursor.getString(cursor.getColumnIndex("is_upload")).equalsIgnoreCase("true"))
                    user.setUpload(true);
                else
                    user.setUpload(false);

                if (cursor.getString(cursor.getColumnIndex("is_download")) != null) {
                    if (cursor.getString(cursor.getColumnIndex("is_download")).equalsIgnoreCase("true"))
                        user.setDownload(true);
                    else
                        user.setDownload(false);
                }

                user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                user.setUnReadMessage(cursor.getInt(cursor.getColumnIndex("version")));
                user.setAutoSaveAttachment(cursor.getInt(cursor.getColumnIndex("isAutoDownload")));
                user.setTempChatId(cursor.getString(cursor.getColumnIndex("tempChatId")));
                user.setSortId(cursor.getString(cursor.getColumnIndex("sortChatId")));
                user.setReadCount("" + cursor.getInt(cursor.getColumnIndex("readCount")));

                userList.add(user);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * Sets one message's readCount to the parsed count, then logs at error level how many rows
     * changed, which is 0 for an unknown chat_id.
     */
    public void updateReadCount(String chatId, String count) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("readCount", getReadCount(count));
        long rows = db.update("brinovik_chat", values, "chat_id=?", new String[]{String.valueOf(chatId)});
        Log.e("updateReadCount :: ", rows + " " + chatId + " " + count);
    }

    /**
     * Converts a read-count string to an int: "3" gives 3 and null gives 0. An empty or
     * non-numeric string throws NumberFormatException, and none of the callers here catches it.
     */
    private int getReadCount(String count) {
        return (count != null) ? Integer.parseInt(count) : 0;
    }

    /**
     * Marks one message as downloaded by storing the text "true", which the list readers turn into
     * setDownload(true). Only this method and addChatMessage set is_download.
     */
    public void updateDownloadStatus(String chatId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_download", "true");
        db.update("brinovik_chat", values, "chat_id=?", new String[]{String.valueOf(chatId)});
    }

    /**
     * Looks up a message by group and chat id, using getData().getId() as the chat_id. It returns
     * that row's _id, or -1 when no row matches or any exception occurs, because the initial -1 is
     * then kept. If several rows match, the first row returned wins.
     */
    public long isMessagePresent(SendMessage message) {
        long id = -1;
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? AND chat_id=?";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(message.getData().getGroupId()),
                    String.valueOf(message.getData().getId())});
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                id = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Does the same lookup as isMessagePresent, keyed by the notification's get_id(). Once the
     * query completes, the initial 0 is replaced by a row id or by -1. There is no catch block, so
     * an exception propagates instead of producing -1.
     */
    public long isMessagePresentNotification(NotificationModel message) {
        long id = 0;
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? AND chat_id=?";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(message.getGroup_id()),
                    String.valueOf(message.get_id())});
            // On a fresh cursor, moveToNext lands on the first row, the same as moveToFirst.
            if (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                id = -1;
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Lists this user's messages in the group that still have no chat_id. Only group_id, user_id,
     * message, message_type, created_at, tempChatId and _id are filled; other fields keep their
     * defaults. The query has no ORDER BY, so rows come in whatever order SQLite yields.
     */
    public List<MessageChat> getLocalChatList(String groupId, String uId) {
        List<MessageChat> userList = new ArrayList<MessageChat>();
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? AND user_id=? AND chat_id IS NULL";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(uId)});
            while (cursor.moveToNext()) {
                MessageChat user = new MessageChat();
                user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                user.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                user.setTempChatId(cursor.getString(cursor.getColumnIndex("tempChatId")));
                user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                userList.add(user);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * Takes the row that comes last in the unordered result for this group and user. Without ORDER
     * BY, SQLite does not promise which row that is. An empty result returns a new MessageChat
     * with default fields, never null. Unlike the list readers, it does not read is_download,
     * version, isAutoDownload, tempChatId, sortChatId or readCount.
     */
    public MessageChat getLastMessage(String groupId, String uId) {
        MessageChat user = new MessageChat();
        String query = "SELECT * FROM brinovik_chat WHERE group_id=? AND user_id=?";
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(uId)});
            if (cursor.moveToLast()) {
                user.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                user.setSno(cursor.getString(cursor.getColumnIndex("sno")));
                user.setChatId(cursor.getString(cursor.getColumnIndex("chat_id")));
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                user.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                user.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                user.setThumbnailKey(cursor.getString(cursor.getColumnIndex("thumbnail_key")));
                user.setMessageType(cursor.getString(cursor.getColumnIndex("message_type")));
                user.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                user.setUserImage(cursor.getString(cursor.getColumnIndex("user_image")));
                user.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));

                // Makes the same non-null assumption about is_upload as the list readers do.
                if (cursor.getString(cursor.getColumnIndex("is_upload")).equalsIgnoreCase("true"))
                    user.setUpload(true);
                else
                    user.setUpload(false);
                user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Clears the unread marker for the group by changing version from 1 to 0. After this,
     * getUnreadMessageCount returns 0 for that group. Exceptions are printed and ignored.
     */
    public void unReadGroupMessage(String groupId, String uId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("version", 0);
            db.update("brinovik_chat", values, "group_id=? AND version=1", new String[]{String.valueOf(groupId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose chat_id equals the message's chat id. A row without a chat_id is
     * removed by tempChatId through deleteLocalChat.
     */
    public void deleteChat(MessageChat user) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("brinovik_chat", "chat_id = ?", new String[]{user.getChatId()});
    }

    /**
     * Runs the same delete as deleteChat, keyed by a bare chat id string.
     */
    public void deleteChatById(String chatId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("brinovik_chat", "chat_id = ?", new String[]{chatId});
    }

    /**
     * Removes rows matched by tempChatId alone. updateLocalMessage, by contrast, also requires the
     * group_id to match.
     */
    public void deleteLocalChat(MessageChat user) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("brinovik_chat", "tempChatId = ?", new String[]{user.getTempChatId()});
    }

    /**
     * Removes the group's messages only. Its brinovik_group row and sync date remain.
     */
    public void deleteGroupChat(String group_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete returns the number of rows removed, which is logged below and is 0 when the group
        // had no messages.
        int val = db.delete("brinovik_chat", "group_id=?", new String[]{String.valueOf(group_id)});

        Log.e("Truckland", "deleteGroupChat: " + val);
    }

    /**
     * A null where clause deletes every message of every group. The table itself and the group,
     * sync and user rows remain.
     */
    public void deleteChatTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("brinovik_chat", null, null);
    }

    /**
     * Inserts a user row with fixed defaults: both flag columns hold the text "false", user_image
     * is empty and is_logged_in is 1. There is no existence check here, so whether a repeated call
     * adds a second row depends on the constraints in BrinovikContract's table definition.
     */
    public void createUser(AddUser user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUid());
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        values.put("user_name", user.getUserName());
        values.put("phone_number", user.getPhoneNumber());
        values.put("enale_notification", "false");
        values.put("auto_save_image", "false");
        values.put("user_image", "");
        values.put("is_logged_in", 1);
        db.insert("brinovik_user", null, values);
    }

    /**
     * Always inserts a new sync row for the group and user. A second call for the same pair adds
     * another row, and getSyncDate then returns whichever row the cursor yields first, so later
     * changes for a pair go through updateSyncDate.
     */
    public void SyncDataByDate(String groupId, String userId, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("user_id", userId);
        values.put("sync_date", date);

        db.insert("brinovik_sync_chat", null, values);
    }

    /**
     * Overwrites sync_date on every row for this group and user. If SyncDataByDate was never
     * called for the pair, nothing is written and no row is created.
     */
    public void updateSyncDate(String groupId, String userId, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sync_date", date);
        db.update("brinovik_sync_chat", values, "group_id = ? AND user_id = ?", new String[]{groupId, userId});
    }

    /**
     * Returns the sync_date of the first matching row, or null when the pair has no row yet.
     */
    public String getSyncDate(String groupId, String userId) {
        String query = "SELECT * FROM brinovik_sync_chat WHERE group_id=? AND user_id=?";
        Cursor cursor = null;
        String syncDate = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(userId)});

            // The loop breaks after its first pass, so at most one row is read, the same as an if
            // on moveToNext.
            while (cursor.moveToNext()) {
                syncDate = cursor.getString(cursor.getColumnIndex("sync_date"));
                break;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return syncDate;
    }

}
