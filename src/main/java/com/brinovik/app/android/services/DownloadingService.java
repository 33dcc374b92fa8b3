/*
 * Runs download requests for chat attachments on the IntentService worker thread, one intent at a
 * time. onCreate gets the DownloadManager and the shared preferences. Each onHandleIntent then
 * reloads the download map from "hashString", picking up entries DownloadReceiver has removed, and
 * passes the "chatMessage" extra to manageDownload. When storage permission is granted and the
 * target file is absent, that method enqueues a DownloadManager request for the message URL. It
 * then saves the map with the new download id pointing at the message, which DownloadReceiver
 * reads when the download finishes.
 */
package com.brinovik.app.android.services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kbeanie.multipicker.utils.FileUtils;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * A background service which receive download intent from
 * other components of the app and download file from server into the device
 */

public class DownloadingService extends IntentService {
    private SharedPreferences preferences;
    private DownloadManager downloadManager;
    private MessageChat chatMessage;
    public static final String ACTION = "com.brinovik.app.android.services.DownloadingService";
    Gson gson = new Gson();
    /**
     * Last id returned by enqueue; the key written into downloadMap.
     */
    private long refid;
    private Uri Download_Uri;
    /**
     * Download id to message for enqueued downloads that DownloadReceiver has not yet cleared,
     * mirrored in preferences as JSON.
     */
    HashMap<Long, MessageChat> downloadMap;

    /**
     * Copies source to dest through FileUtils; an IOException is printed, not thrown.
     */
    private void copyFileBrinovik(String source, String dest) {
        File src = new File(source);
        File dst = new File(dest);

        try {
            FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DownloadingService() {
        super("DownloadingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = getSharedPreferences("ByTexto_Preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String json = preferences.getString("hashString", "oopsDintWork");
        if (json.equalsIgnoreCase(("oopsDintWork"))) {
            downloadMap = new HashMap<>();

        } else {
            Type type = new TypeToken<HashMap<Long, MessageChat>>() {
            }.getType();
            downloadMap = gson.fromJson(json, type);
        }
        // Put by MyFirebaseMessagingService.downloadFileFromServer; its message field holds the
        // file URL.
        chatMessage = (MessageChat) intent.getSerializableExtra("chatMessage");
        manageDownload(chatMessage);
    }

    public void manageDownload(MessageChat chatMessage) {
        int hasWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission nothing is enqueued and the map stays unchanged.
        if (hasWRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED) {
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // Must match the destination set below so the existence check finds earlier downloads.
            // Example: group "g1" and message ".../a/photo.jpg" give
            // Pictures/Brinovik/.g1/photo.jpg.
            File folder = new File(path.getAbsolutePath() + "/Brinovik/." + chatMessage.getGroupId() + "/");

            File file = new File(folder, new File(chatMessage.getMessage()).getName());

            Log.e("DownloadingService ", "manageDownload: " + file.getAbsolutePath());
            // An existing file means no request and no map entry, so DownloadReceiver sends
            // nothing for it.
            if (!file.exists()) {
                Download_Uri = Uri.parse(chatMessage.getMessage());

                String fileNameTitle = new File(chatMessage.getMessage()).getName();


                DownloadManager.Request request = new DownloadManager.Request(
                        Download_Uri);


                // Wi-Fi or mobile data is allowed, but not while roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);


                request.setTitle("Brinovik Downloading " + fileNameTitle);
                request.setDescription("Downloading " + fileNameTitle);
                request.setVisibleInDownloadsUi(true);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "/Brinovik/." + chatMessage.getGroupId() + "/" + fileNameTitle);

                // The returned id is what DownloadReceiver later receives as EXTRA_DOWNLOAD_ID.
                refid = downloadManager.enqueue(request);
                downloadMap.put(refid, chatMessage);
                Log.e("DownloadingService", " HashMap size : " + downloadMap.size());
                String json = gson.toJson(downloadMap);
                // Saved after each enqueue so the receiver, a separate component, can find the
                // entry.
                preferences.edit().putString("hashString", json).apply();
            }


        }
    }
}
