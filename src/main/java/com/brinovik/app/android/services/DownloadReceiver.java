/*
 * Handles the system's download-complete broadcast: it looks up the finished download by id and,
 * only when its status is successful, loads the JSON map of pending downloads that
 * DownloadingService keeps in shared preferences under "hashString", keyed by download id. When
 * the id is in that map and a user is signed in, the matching chat row in the per-user database is
 * marked downloaded, and the entry is removed and the map saved back. Every successful download
 * then sends a local broadcast carrying ACTION, RESULT_OK and the group and chat ids.
 */
package com.brinovik.app.android.services;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives finished downloads, marks the matching chat message as downloaded
 * and notifies listeners with a local broadcast.
 */

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Same string as DownloadingService.ACTION, so a listener registered for either constant
     * receives this broadcast.
     */
    public static final String ACTION = "com.brinovik.app.android.services.DownloadingService";
    private String groupId, chatId;
    private SharedPreferences preferences;
    private PUser user;
    private DatabaseHelper dataSource;
    /**
     * Replaced by each group lookup and used only for the scan below.
     */
    List<MessageChat> chatMessageList = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id the DownloadManager assigned at enqueue time, the same value DownloadingService
        // stored as the map key; -1 if the extra is missing.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        if (c.moveToFirst()) {
            // Failed, paused or pending downloads send no broadcast and leave the map untouched.
            if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {

                Log.e("DownloadingService", "onReceive: file download successfully " + downloadId);
                user = (PUser) PUser.getCurrentUser();
                if (user != null) {
                    String dbName = "Brinovik_" + user.getObjectId().toString() + ".db";
                    dataSource = new DatabaseHelper(context, dbName);
                }

                preferences = context.getSharedPreferences("ByTexto_Preferences", Context.MODE_PRIVATE);
                // The default "oopsDintWork" stands for no stored map and becomes an empty one.
                String json = preferences.getString("hashString", "oopsDintWork");
                Gson gson = new Gson();
                HashMap hashMap;
                if (json.equalsIgnoreCase("oopsDintWork")) {
                    hashMap = new HashMap();
                } else {
                    // The TypeToken keeps the key type Long, so the boxed download id below
                    // matches the stored keys.
                    Type type = new TypeToken<HashMap<Long, MessageChat>>() {
                    }.getType();
                    hashMap = gson.fromJson(json, type);
                }

                // Ids not in the map, or with no user signed in, skip the update. The broadcast
                // below still goes out, with groupId and chatId holding whatever this instance last
                // set, or null.
                if (hashMap.containsKey(downloadId) && dataSource != null) {
                    MessageChat chat = (MessageChat) hashMap.get(downloadId);

                    // Scans the group's messages for the first case-insensitive chat id match and
                    // marks only that one.
                    chatMessageList = dataSource.getChatList(chat.getGroupId());
                    for (int i = 0; i < chatMessageList.size(); i++) {
                        if (chat.getChatId().equalsIgnoreCase(chatMessageList.get(i).getChatId())) {
                            groupId = chatMessageList.get(i).getGroupId();
                            chatId = chatMessageList.get(i).getChatId();



                            dataSource.updateDownloadStatus(chatMessageList.get(i).getChatId());
                            break;
                        }
                    }
                    // Removed even when no message matched, so a finished download is consumed
                    // once.
                    hashMap.remove(downloadId);
                    json = gson.toJson(hashMap);
                    preferences.edit().putString("hashString", json).apply();

                }

                Intent broadcastIntent = new Intent(ACTION);
                broadcastIntent.putExtra("resultCode", Activity.RESULT_OK);
                broadcastIntent.putExtra("GroupId", groupId);
                broadcastIntent.putExtra("ChatId", chatId);
                LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(broadcastIntent);
            }
        }
        c.close();
    }

}
