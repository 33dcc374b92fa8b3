/*
 * Receives Firebase Cloud Messaging messages and routes each one through sinchHandling. Call
 * payloads are handed to SinchService by binding to it, while other data payloads are turned into
 * a JSONObject for handleDataMessage. That method parses a NotificationModel and picks the
 * notification text. Depending on foreground state, the current screen and the user's notification
 * setting, it sends a local "getMessage" broadcast, plays a sound or shows a tray notification,
 * and starts manageUnreadCount. That task reports delivery to the server and calls
 * storeMessageChat, which writes the per-user database, updates the launcher badge and may start
 * DownloadingService for media. sinchHandling must run first, since it sets the user and
 * dataSource fields the later steps read.
 */
package com.brinovik.app.android.services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.ParseUser;
import com.sinch.android.rtc.SinchHelpers;
import com.brinovik.app.android.R;
import com.brinovik.app.android.activities.GroupActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.network.HTTPResponseJson;
import com.brinovik.app.android.network.WebService;
import com.brinovik.app.android.sinch.IncomingCallScreenActivity;
import com.brinovik.app.android.sinch.SinchService;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.NetwrokAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * Receives push messages: Sinch call payloads are relayed to the
 * {@link SinchService}, chat message payloads are stored and notified.
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private NotificationUtils notificationUtils;
    /**
     * Set by handleDataMessage for each payload; badge is read again later by storeMessageChat,
     * and message holds notification text rather than the raw payload.
     */
    private String message, mime_type, timeStamp, groupId, title, badge;
    List<GroupDetail> groupList = new ArrayList<>();
    List<MessageChat> chatMessageList = new ArrayList<>();
    /**
     * Opened in sinchHandling for each non-call message; without a signed-in user it keeps its
     * earlier value, or stays null.
     */
    private DatabaseHelper dataSource;
    private PUser user;
    String notificationBody = "data not found";
    private DownloadManager downloadManager;
    /**
     * The last payload parsed by handleDataMessage; manageUnreadCount receives it as its argument.
     */
    private NotificationModel notificationModel;
    private long refid;
    private Uri Download_Uri;
    ArrayList<Long> list = new ArrayList<>();

    public MyFirebaseMessagingService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e(TAG, "onMessageReceived: " + remoteMessage.getData().toString());
        // Every message goes through sinchHandling, which handles chat payloads as well as call
        // payloads.
        sinchHandling(remoteMessage);
    }


    /**
     * Call payloads take only the first branch; every other payload opens the per-user database
     * and goes to handleDataMessage.
     */
    private void sinchHandling(RemoteMessage remoteMessage) {
        Log.e(TAG, "sinchHandling 11111");
        if (SinchHelpers.isSinchPushPayload(remoteMessage.getData())) {
            Log.e(TAG, "sinchHandling 22222 ");
            handleSinchCall(remoteMessage);
        } else {
            // Per-user database "Brinovik_<objectId>.db". For example, objectId "abc" gives
            // "Brinovik_abc.db", the same name DownloadReceiver opens.
            user = (PUser) PUser.getCurrentUser();
            if (user != null) {
                String dbName = "Brinovik_" + user.getObjectId().toString() + ".db";
                dataSource = new DatabaseHelper(this, dbName);
            }

            if (remoteMessage == null)
                return;

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                try {
                    Map<String, String> params = remoteMessage.getData();

                    // Every value in the map is a string, so the getString calls in
                    // handleDataMessage read them as sent.
                    JSONObject json = new JSONObject(params);
                    handleDataMessage(json);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The anonymous ServiceConnection holds the payload: relayMessageData stores it and binds with
     * BIND_AUTO_CREATE, and onServiceConnected casts the binder to SinchServiceInterface and
     * relays the payload.
     */
    private void handleSinchCall(final RemoteMessage message) {
        Map<String, String> payloadMap = message.getData();
        // Repeats the payload check from sinchHandling, so a non-call payload binds nothing.
        if (SinchHelpers.isSinchPushPayload(payloadMap)) {

            // Binds to the SinchService and hands the payload over once connected
            new ServiceConnection() {
                private Map payload;

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (payload != null) {
                        SinchService.SinchServiceInterface sinchService = (SinchService.SinchServiceInterface) service;
                        if (sinchService != null) {
                            sinchService.relayRemotePushNotificationPayload(payload);
                        }
                    }
                    // Cleared after the first connection so a later reconnect does not relay the
                    // same payload again.
                    payload = null;
                }

                public void relayMessageData(Map<String, String> data) {
                    payload = data;
                    getApplicationContext().bindService(new Intent(getApplicationContext(), SinchService.class), this, BIND_AUTO_CREATE);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }.relayMessageData(payloadMap);
        }
    }

    /**
     * Builds a notification titled "Missed call from:" with the given name; tapping it opens
     * IncomingCallScreenActivity, and the notification then cancels itself.
     */
    private void createNotification(String username) {
        //Create a new PendingIntent for our new notification. Clicking this notification will take the
        //user to IncomingCallScreenActivity.
        Intent intent = new Intent(getApplicationContext(), IncomingCallScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        //Create a notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("Missed call from:")
                .setContentText(username);

        //Set the notification content intent
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        //Build and issue the notification
        NotificationManager notificationMngr = (NotificationManager)
                getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 makes each missed-call notification replace the previous one.
        notificationMngr.notify(1, notificationBuilder.build());
    }


    /**
     * When Message is receive on notification
     */

    private void handleDataMessage(JSONObject data) {

        try {
            Gson gson = new Gson();
            // Gson fills the model by matching JSON keys to field names such as group_id and
            // mime_type.
            notificationModel = gson.fromJson(data.toString(), NotificationModel.class);

            // If any key read here is missing, getString throws, and the catch below then skips
            // all display and storage for this message.
            message = data.getString("message");
            mime_type = data.getString("mime_type");

            // Case-insensitive: mime_type "PNG" gives "[Image]", "docx" gives "[ Document ]",
            // anything else keeps the message text. This only changes the tray text;
            // notificationModel keeps the original.
            if (mime_type.equalsIgnoreCase("jpg") || mime_type.equalsIgnoreCase("png") || mime_type.equalsIgnoreCase("jpeg")) {
                message = "[Image]";
            } else if (mime_type.equalsIgnoreCase("pdf") || mime_type.equalsIgnoreCase("doc") || mime_type.equalsIgnoreCase("docx") || mime_type.equalsIgnoreCase("txt")) {
                message = "[ Document ]";
            } else {
                message = data.getString("message");
            }

            timeStamp = data.getString("created_at");
            // For example, unread_msg "3" gives the title "3  new message", with two spaces.
            title = data.getString("unread_msg") + "  new message";
            badge = data.getString("badge");
            // Read from ParseUser here; a null user would throw at the notification checks below.
            PUser currentUser = (PUser) ParseUser.getCurrentUser();

            groupId = data.getString("group_id");

            // dataSource must be set by sinchHandling by now; if it is null this throws into the
            // catch below.
            chatMessageList = dataSource.getChatList(groupId);

            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {

                Log.e(TAG, "app is in foreground, broadcast the push message ");

                // In the foreground, the unread task runs only when CURRENT_GROUP is neither
                // "GroupActivity" nor this message's group.
                if (!Constants.CURRENT_GROUP.equalsIgnoreCase("GroupActivity")) {

                    if (!(data.getString("group_id").equalsIgnoreCase(Constants.CURRENT_GROUP))) {

                        new manageUnreadCount().execute(notificationModel);

                    }
                }

                // Both branches broadcast the model as "getMessage"; only with notifications
                // enabled may a sound also play.
                if (currentUser.getNotificationEnbled()) {


                    // The local broadcast carries the whole Serializable model under "message".
                    Intent pushNotification = new Intent("getMessage");
                    pushNotification.putExtra("message", notificationModel);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                    String fcmToken = data.getString("fcmToken");

                    // A matching token means this device sent the message, so no sound plays; none
                    // plays for the open group either.
                    if (!fcmToken.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                        if (!(data.getString("group_id").equalsIgnoreCase(Constants.CURRENT_GROUP))) {
                            NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
                            notificationUtils.playNotificationSound();
                        }
                    }


                } else {
                    Intent pushNotification = new Intent("getMessage");
                    pushNotification.putExtra("message", notificationModel);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                }


            } else {
                // app is in background, show the notification in notification tray
                Log.e(TAG, "app is in background, show the notification in notification tray");
                // In the background the message is always stored and reported delivered, whatever
                // the notification setting.
                new manageUnreadCount().execute(notificationModel);

                if (currentUser.getNotificationEnbled()) {
                    // The tapped notification opens GroupActivity with the model and "from" set to
                    // "notification".
                    Intent resultIntent = new Intent(getApplicationContext(), GroupActivity.class);
                    resultIntent.putExtra("message", notificationModel);
                    resultIntent.putExtra("from", "notification");

                    // unread_msg "0" shows no tray notification; a non-numeric value throws and is
                    // caught below.
                    if (Integer.parseInt(data.getString("unread_msg")) > 0) {
                        showNotificationMessage(getApplicationContext(), message, resultIntent, title, timeStamp);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }


    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String message, Intent intent, String title, String timeStamp) {
        notificationUtils = new NotificationUtils(context);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK opens
        // GroupActivity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);

    }

    /**
     * function is used to save message Chat into database
     * this function handle all type of message like Document , Image , Video , Text.
     * The upload flag is always set; the download flag is set only
     * for messages sent by the current user.
     */

    private void storeMessageChat(NotificationModel notificationModel) {

        // Field-by-field copy of the payload into the database model; no value is validated.
        MessageChat chatMessage = new MessageChat();
        chatMessage.setGroupId(notificationModel.getGroup_id());
        chatMessage.setSno(notificationModel.getSno());
        chatMessage.setChatId(notificationModel.get_id());
        chatMessage.setUserId(notificationModel.getUser_id());
        chatMessage.setMessage(notificationModel.getMessage());
        chatMessage.setMessageType(notificationModel.getMessage_type_id());
        chatMessage.setCreatedAt(notificationModel.getCreated_at());
        chatMessage.setNickname(notificationModel.getNickname());
        chatMessage.setUserImage(notificationModel.getUser_image());
        chatMessage.setMimeType(notificationModel.getMime_type());
        chatMessage.setThumbnailKey(notificationModel.getThumbnail_key());
        chatMessage.setTempChatId(notificationModel.getTempChatId());
        // The model's check field becomes the message's local path.
        chatMessage.setLocalPath(notificationModel.getCheck());

        chatMessage.setUpload(true);
        // Compares the sender id with the signed-in user's id case-insensitively; user must
        // already be set by sinchHandling.
        if (chatMessage.getUserId().equalsIgnoreCase(user.getObjectId())) {
            chatMessage.setDownload(true);
        } else {
            chatMessage.setDownload(false);
        }


        /**
         * a message sent from this device is already stored locally,
         * so only its stored copy is updated
         */
        if (notificationModel.getFcmToken() != null && notificationModel.getFcmToken().equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
            // This path updates the stored copy only; it changes no badge, unread count or group
            // summary.
            dataSource.updateLocalMessage(chatMessage, 0);
        } else {
            // Only -1 leads to insertion; any other result leaves the database, badge and group
            // summary untouched.
            long check = dataSource.isMessagePresentNotification(notificationModel);

            if (check == -1) {

                try {
                    // A non-numeric badge is printed and skipped; the message is still stored.
                    ShortcutBadger.applyCount(this, Integer.parseInt(badge));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Local insertion time in milliseconds, hiding the field of the same name.
                String timeStamp = String.valueOf(System.currentTimeMillis());

                /**
                 * with auto-save on, the message is marked for saving only
                 * if the storage permission is granted
                 */
                if (user.getAutoSavePhotos()) {
                    // Before Android 6.0, storage permission is granted at install time, so the
                    // flag is set without a runtime check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasWRITE_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasWRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED) {
                            dataSource.addChatMessage(timeStamp, chatMessage, 1, 1);
                        } else {
                            dataSource.addChatMessage(timeStamp, chatMessage, 1, 0);
                        }
                    } else {
                        dataSource.addChatMessage(timeStamp, chatMessage, 1, 1);
                    }
                } else {
                    dataSource.addChatMessage(timeStamp, chatMessage, 1, 0);
                }
                // Starts a download only when the message type is not "0", auto-save is on and the
                // message is non-empty; DownloadingService parses that message as the file URL.
                if (!chatMessage.getMessageType().equalsIgnoreCase("0") && user.getAutoSavePhotos() && chatMessage.getMessage() != null && !chatMessage.getMessage().equals("")) {
                    downloadFileFromServer(chatMessage);
                }
                // Counted after the insert, so the new row is already in the database when
                // counted.
                int unreadCount = dataSource.getUnreadMessageCount(notificationModel.getGroup_id());

                // The count is passed as a string into the group's stored last-message summary.
                dataSource.updateLastGroupMessageByNotification(notificationModel, String.valueOf(unreadCount));


            }
        }
    }

    /**
     * this function is used to to call our {@link DownloadingService} service
     * to download file from server if any
     */

    private void downloadFileFromServer(MessageChat chatMessage) {
        // DownloadingService reads the message back with getSerializableExtra under the same key.
        Intent intent = new Intent(this, DownloadingService.class);
        intent.putExtra("chatMessage", chatMessage);
        startService(intent);
    }

    private void getChatDelivered(String userId, String chatId) {
        // With no network, the delivery report is dropped, not retried.
        if (!NetwrokAvailability.isAvailable(this)) {
            return;
        }

        try {
            // The callbacks only log the success response and defer to the base handlers; a thrown
            // exception is printed.
            WebService.getChatDelivered(this, userId, chatId, new HTTPResponseJson() {
                @Override
                public void onSuccess(JsonObject mJsonObject) {
                    Log.e(TAG, mJsonObject.toString());
                    super.onSuccess(mJsonObject);
                }

                @Override
                public void onForbidden(JsonObject mJsonObject) {
                    super.onForbidden(mJsonObject);
                }

                @Override
                public void onException(Exception mException) {
                    super.onException(mException);
                }

                @Override
                public void onError(JsonObject mJsonObject) {
                    super.onError(mJsonObject);
                }
            });
        } catch (Exception mException) {
            mException.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * doInBackground only hands its argument on, so all the work runs in onPostExecute on the main
     * thread, on the model the task was started with.
     */
    private class manageUnreadCount extends AsyncTask<NotificationModel, Void, NotificationModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(NotificationModel notificationModel) {
            super.onPostExecute(notificationModel);
            // Reports delivery before storing; both run on the main thread and need user set by
            // sinchHandling.
            getChatDelivered(user.getObjectId(), notificationModel.get_id());
            storeMessageChat(notificationModel);
        }

        @Override
        protected NotificationModel doInBackground(NotificationModel... params) {
            return params[0];
        }

    }
}
