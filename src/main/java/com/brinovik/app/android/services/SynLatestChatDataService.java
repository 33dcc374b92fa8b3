/*
 * Runs on the IntentService worker thread and merges a room's newest messages from the server into
 * the signed-in user's local database. It reads the current user and the "groupID" extra, makes
 * one blocking multipart request for page 1 with a limit of 100, and matches each returned message
 * against the local rows by chat id. Unknown live messages are inserted and known ones flagged
 * deleted are removed. The room's sync row is then created or updated with the server's current
 * time. The completion broadcast goes out only when the request, the error check and the database
 * writes all succeed; any failure logs and returns.
 */
package com.brinovik.app.android.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChatList;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.parse.ParseUser;

import java.util.List;
import java.util.Locale;

/**
 * Catches one room up after its chat was paused: the room's latest messages from /chat-list that
 * the device does not hold are written to the database, the sync date moves on, then
 * {@link #ACTION} is broadcast with RESULT_OK so the chat reloads from the database.
 */
public class SynLatestChatDataService extends IntentService {

    private static final String TAG = SynLatestChatDataService.class.getSimpleName();
    public static final String ACTION = "com.brinovik.app.android.services.SynLatestChatDataService";
    /**
     * Sent as "limit" with page "1"; this pass never requests a second page, so at most 100 server
     * messages are compared.
     */
    private static final String LATEST_LIMIT = "100";

    public SynLatestChatDataService() {
        super("SynLatestChatDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a signed-in user or a room id there is nothing to sync, and the intent is
        // dropped with no broadcast.
        PUser user = (PUser) ParseUser.getCurrentUser();
        String groupId = intent.getStringExtra("groupID");
        if (user == null || groupId == null) {
            return;
        }
        // The database file name includes the user's object id, so each account on the device has
        // its own database file.
        DatabaseHelper dataSource = new DatabaseHelper(ByTextoApplication.getAppInstance(), "Brinovik_" + user.getObjectId() + ".db");
        // Read before the request: null means the room has no sync row yet, which decides between
        // insert and update at the end.
        String syncDate = dataSource.getSyncDate(groupId, user.getObjectId());
        try {
            // get() blocks until the reply arrives, which is acceptable because onHandleIntent
            // runs off the main thread; network and parse errors surface as exceptions caught
            // below.
            JsonObject result = Ion.with(ByTextoApplication.getAppInstance())
                    .load(Constants.SERVER_URL + "chat-list")
                    .setMultipartParameter("user_id", user.getObjectId())
                    .setMultipartParameter("group_id", groupId)
                    .setMultipartParameter("limit", LATEST_LIMIT)
                    .setMultipartParameter("page", "1")
                    .setMultipartParameter("language", Locale.getDefault().getLanguage())
                    .asJsonObject().get();
            MessageChatList response = new Gson().fromJson(result, MessageChatList.class);
            // A non-zero error code ends the run without touching the database or broadcasting. A
            // non-numeric value throws NumberFormatException, which the catch below handles.
            if (Integer.parseInt(response.getError()) != 0) {
                return;
            }
            // Loaded once before the loop; rows inserted or deleted during the loop are not
            // reflected in this list.
            List<MessageChat> local = dataSource.getChatList(groupId);
            for (MessageChat chat : response.getData()) {
                MessageChat known = null;
                for (MessageChat row : local) {
                    // A server message with a null chat id never matches a local row, so it goes
                    // down the not-known branch.
                    if (chat.getChatId() != null && chat.getChatId().equals(row.getChatId())) {
                        known = row;
                        break;
                    }
                }
                // An isDeleted value of "1" or "2" counts as deleted; any other value, null
                // included, counts as live.
                boolean deleted = "1".equals(chat.getIsDeleted()) || "2".equals(chat.getIsDeleted());
                // A known row is removed when the server flags it deleted; a known live row is not
                // rewritten.
                if (known != null) {
                    if (deleted) {
                        dataSource.deleteChat(known);
                    }
                } else if (!deleted) {
                    // created_at is stored as epoch milliseconds via Utils.getMessageDate (0 when
                    // it does not parse), together with the constant 1 and the user's auto-save
                    // setting as 1 or 0.
                    dataSource.addChatMessage(String.valueOf(Utils.getMessageDate(chat.getCreatedAt())), chat, 1, user.getAutoSavePhotos() ? 1 : 0);
                }
            }
            // The server's current time becomes the new sync point: the first catch-up for a room
            // creates the row, and later ones update it.
            if (syncDate == null) {
                dataSource.SyncDataByDate(groupId, user.getObjectId(), response.getCurrentTime());
            } else {
                dataSource.updateSyncDate(groupId, user.getObjectId(), response.getCurrentTime());
            }
        } catch (Exception e) {
            Log.e(TAG, "Catch-up of " + groupId + " failed", e);
            return;
        }
        // Receivers of ACTION through LocalBroadcastManager read "resultCode"; this service only
        // ever sends RESULT_OK.
        Intent done = new Intent(ACTION);
        done.putExtra("resultCode", Activity.RESULT_OK);
        LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(done);
    }
}
