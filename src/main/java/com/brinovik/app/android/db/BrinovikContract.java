/*
 * Defines the SQLite schema for a local chat store as column-name constants plus CREATE TABLE
 * strings for the user, group-chat message, group and chat-sync tables. Each nested class
 * implements BaseColumns, so its _ID constant gives the autoincrement key column that every CREATE
 * string starts with. Every CREATE string also names _ID in a UNIQUE ... ON CONFLICT REPLACE
 * clause, so an insert that reuses an existing _id replaces that row instead of failing. The
 * CREATE strings are package-private and meant to be run by a database helper in the same package,
 * and the column constants must stay in step with them.
 */
package com.brinovik.app.android.db;

import android.provider.BaseColumns;

/**
 * Holds only static constants, and the private constructor below stops instances. Because this
 * outer class is package-private, its public nested classes can be named only from code in the
 * same package.
 */
final class BrinovikContract {

    private BrinovikContract() {
    }

    /**
     * --------------------------USER TABLE ------------------------------
     */

    static final String CREATE_BRINOVIK_USER_TABLE =
            "CREATE TABLE " + BrinovikUser.TABLE_NAME + " ( " +
                    BrinovikUser._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BrinovikUser.COLUMN_USER_ID + " TEXT, " +
                    BrinovikUser.COLUMN_FIRST_NAME + " TEXT, " +
                    BrinovikUser.COLUMN_LAST_NAME + " TEXT, " +
                    BrinovikUser.COLUMN_USERNAME + " TEXT, " +
                    BrinovikUser.COLUMN_PHONE_NUMBER + " TEXT, " +
                    BrinovikUser.COLUMN_IS_ENABLE_NOTI + " TEXT, " +
                    BrinovikUser.COLUMN_AUTO_SAVE_PHOTOS + " TEXT, " +
                    BrinovikUser.COLUMN_IMAGE + " TEXT, " +
                    BrinovikUser.COLUMN_LOGGED_IN + " INTEGER, " +
                    " UNIQUE (" + BrinovikUser._ID + ") ON CONFLICT REPLACE )";


    /**
     * Column names for the user table. COLUMN_NICKNAME and COLUMN_VERSION are not among the
     * columns that CREATE_BRINOVIK_USER_TABLE creates, so they are not part of that table's
     * schema.
     */
    public static class BrinovikUser implements BaseColumns {
        public static final String TABLE_NAME = "brinovik_user";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_USERNAME = "user_name";
        public static final String COLUMN_NICKNAME = "nickname";
        public static final String COLUMN_PHONE_NUMBER = "phone_number";
        public static final String COLUMN_VERSION = "version";
        /**
         * These columns have TEXT affinity, so a number written here is kept as text; for example,
         * 1 is read back as "1".
         */
        public static final String COLUMN_IS_ENABLE_NOTI = "enale_notification";
        public static final String COLUMN_AUTO_SAVE_PHOTOS = "auto_save_image";
        public static final String COLUMN_IMAGE = "user_image";
        /**
         * Together with _ID, this is the only INTEGER column in the user table, so a 0/1 flag
         * stored here compares as a number in a WHERE clause.
         */
        public static final String COLUMN_LOGGED_IN = "is_logged_in";

    }

    /**
     * --------------------------CHAT MESSAGE TABLE (GROUP CHAT) ------------------------------
     */

    static final String CREATE_BRINOVIK_CHAT_TABLE =
            "CREATE TABLE " + BrinovikChat.TABLE_NAME + " ( " +
                    BrinovikChat._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BrinovikChat.COLUMN_GROUP_ID + " TEXT, " +
                    BrinovikChat.COLUMN_SNO + " TEXT, " +
                    BrinovikChat.COLUMN_CHAT_ID + " TEXT, " +
                    BrinovikChat.COLUMN_USER_ID + " TEXT, " +
                    BrinovikChat.COLUMN_MESSAGE + " TEXT, " +
                    BrinovikChat.COLUMN_MIME_TYPE + " TEXT, " +
                    BrinovikChat.COLUMN_THUMBNAIL_KEY + " TEXT, " +
                    BrinovikChat.COLUMN_MESSAGE_TYPE + " TEXT, " +
                    BrinovikChat.COLUMN_CREATED_AT + " TEXT, " +
                    BrinovikChat.COLUMN_NICKNAME + " TEXT, " +
                    BrinovikChat.COLUMN_USER_IMAGE + " TEXT, " +
                    BrinovikChat.COLUMN_VERSION + " INTEGER, " +
                    BrinovikChat.COLUMN_LOCAL_PATH + " TEXT, " +
                    BrinovikChat.COLUMN_UPLOAD_STATUS + " TEXT, " +
                    BrinovikChat.COLUMN_DOWNLOAD_STATUS + " TEXT, " +
                    BrinovikChat.COLUMN_AUTODOWNLOAD + " INTEGER, " +
                    BrinovikChat.COLUMN_TEMPCHATID + " TEXT, " +
                    BrinovikChat.COLUMN_READ_COUNT + " INTEGER, " +
                    BrinovikChat.COLUMN_SORT_ID + " TEXT, " +
                    " UNIQUE (" + BrinovikChat._ID + ") ON CONFLICT REPLACE )";


    /**
     * Column names for the group-chat message table. All 19 of them appear in
     * CREATE_BRINOVIK_CHAT_TABLE, and SQLite matches the mixed-case names such as readCount
     * without regard to case.
     */
    public static class BrinovikChat implements BaseColumns {
        public static final String TABLE_NAME = "brinovik_chat";
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_SNO = "sno";
        public static final String COLUMN_CHAT_ID = "chat_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_NICKNAME = "nickname";
        public static final String COLUMN_USER_IMAGE = "user_image";
        public static final String COLUMN_MESSAGE_TYPE = "message_type";
        public static final String COLUMN_MIME_TYPE = "mime_type";
        public static final String COLUMN_THUMBNAIL_KEY = "thumbnail_key";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_LOCAL_PATH = "local_path";
        public static final String COLUMN_MESSAGE = "message";
        /**
         * created_at is TEXT, so ordering by it is a string comparison that follows time order
         * only if every value uses the same fixed-width format.
         */
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_UPLOAD_STATUS = "is_upload";
        public static final String COLUMN_DOWNLOAD_STATUS = "is_download";
        /**
         * isAutoDownload and readCount have INTEGER affinity, so they compare and add as numbers,
         * unlike the TEXT status columns above them.
         */
        public static final String COLUMN_AUTODOWNLOAD = "isAutoDownload";
        public static final String COLUMN_TEMPCHATID = "tempChatId";
        public static final String COLUMN_READ_COUNT = "readCount";
        /**
         * sortChatId has TEXT affinity, so ORDER BY on it compares strings: "10" sorts before "9"
         * unless the values are padded to equal length.
         */
        public static final String COLUMN_SORT_ID = "sortChatId";
    }


    /**
     * --------------------------GOUP TABLE
     */

    static final String CREATE_BRINOVIK_GROUP_TABLE =
            "CREATE TABLE " + BrinovikContract.BrinovikGroup.TABLE_NAME + " ( " +
                    BrinovikGroup._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BrinovikGroup.COLUMN_MEMBER_COUNT + " TEXT, " +
                    BrinovikGroup.COLUMN_UNREAD_MSG + " TEXT, " +
                    BrinovikGroup.COLUMN_MESSAGE_TYPE + " TEXT, " +
                    BrinovikGroup.COLUMN_GROUP_IMAGE + " TEXT, " +
                    BrinovikGroup.COLUMN_USER_ID + " TEXT, " +
                    BrinovikGroup.COLUMN_GROUP_ID + " TEXT, " +
                    BrinovikGroup.COLUMN_VALID + " TEXT, " +
                    BrinovikGroup.COLUMN_MIME_TYPE + " TEXT, " +
                    BrinovikGroup.COLUMN_LAST_MESSAGE + " TEXT, " +
                    BrinovikGroup.COLUMN_ROOM_DESCRIPTION + " TEXT, " +
                    BrinovikGroup.COLUMN_CODE_DATE + " TEXT, " +
                    BrinovikGroup.COLUMN_MSG_DATE + " TEXT, " +
                    BrinovikGroup.COLUMN_CREATE_AT + " TEXT ," +
                    BrinovikGroup.COLUMN_UPDATE_AT + " TEXT, " +
                    BrinovikGroup.COLUMN_CODE + " TEXT, " +
                    BrinovikGroup.COLUMN_CODE_TYPE + " TEXT, " +
                    BrinovikGroup.COLUMN_TITLE + " TEXT, " +
                    BrinovikGroup.COLUMN_CREATOR + " TEXT, " +
                    BrinovikGroup.COLUMN_VERSION + " INTEGER, " +
                    " UNIQUE (" + BrinovikGroup._ID + ") ON CONFLICT REPLACE )";


    /**
     * Column names for the group table. All 19 of them are created by CREATE_BRINOVIK_GROUP_TABLE.
     */
    public static class BrinovikGroup implements BaseColumns {
        public static final String TABLE_NAME = "brinovik_group";
        /**
         * member_count and unread_msg are TEXT, so arithmetic on them needs a CAST or parsing in
         * Java, and a text comparison of "12" with "3" puts "12" first.
         */
        public static final String COLUMN_MEMBER_COUNT = "member_count";
        public static final String COLUMN_UNREAD_MSG = "unread_msg";
        public static final String COLUMN_MESSAGE_TYPE = "message_type";
        public static final String COLUMN_GROUP_IMAGE = "group_image";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_VALID = "valid";
        public static final String COLUMN_MIME_TYPE = "mime_type";
        public static final String COLUMN_LAST_MESSAGE = "last_message";
        public static final String COLUMN_ROOM_DESCRIPTION = "room_description";
        public static final String COLUMN_CODE_DATE = "code_date";
        public static final String COLUMN_MSG_DATE = "msg_date";
        /**
         * The constant is named CREATE_AT, but the column is created_at, the same column name as
         * the chat table's COLUMN_CREATED_AT.
         */
        public static final String COLUMN_CREATE_AT = "created_at";
        public static final String COLUMN_UPDATE_AT = "updated_at";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_CODE_TYPE = "code_type";
        public static final String COLUMN_TITLE = "title";
        /**
         * The group creator is stored as "creator", while the member class names its creator
         * column "creator_id". The two constants share a Java name but not a column name.
         */
        public static final String COLUMN_CREATOR = "creator";
        public static final String COLUMN_VERSION = "version";
    }

    /**
     * --------------------------CHAT SYNC TABLE
     */

    static final String CREATE_BRINOVIK_SYNC_TABLE =
            "CREATE TABLE " + BrinovikSyncChat.TABLE_NAME + " ( " +
                    BrinovikSyncChat._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BrinovikSyncChat.COLUMN_USER_ID + " TEXT, " +
                    BrinovikSyncChat.COLUMN_GROUP_ID + " TEXT, " +
                    BrinovikSyncChat.COLUMN_SYNC_DATE + " TEXT, " +
                    " UNIQUE (" + BrinovikSyncChat._ID + ") ON CONFLICT REPLACE )";


    /**
     * Column names for the chat-sync table, which holds a sync date per user and group. Its CREATE
     * string makes only _ID unique, so the same user and group pair can be inserted more than
     * once.
     */
    public static class BrinovikSyncChat implements BaseColumns {
        public static final String TABLE_NAME = "brinovik_sync_chat";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_SYNC_DATE = "sync_date";


    }

    /**
     * --------------------------GOUP MEMBER ------------------------------
     */

    public static class BrinovikGroupMember implements BaseColumns {
        /**
         * Column names for a member table. None of the CREATE strings in this class create a table
         * with these names.
         */
        public static final String TABLE_NAME = "brinovik_member";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_NICKNAME = "nickname";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_CREATOR = "creator_id";
        public static final String COLUMN_GROUP_ID = "group_id";

    }
}
