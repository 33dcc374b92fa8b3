/*
 * Feeds chat and call pushes into the app as the push host would, and checks what the device does
 * with them. push resolves the receiver and the messaging service the manifest registers, and runs
 * both with the data as extras. payload builds that data from a message a peer posted. Each test
 * then waits on the per-user database, the notification manager, sent broadcasts, recorded media
 * players, the rooms list or the server's delivery list. Around each test, the ringer is turned up
 * and players are recorded, then the peers and shared socket are closed and the helper instance
 * cleared.
 */
package com.brinovik.app.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.sinch.IncomingCallScreenActivity;
import com.brinovik.app.android.sinch.SinchService;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;
import com.brinovik.app.android.activities.GroupActivity;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.utils.Constants;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Chat pushes are stored, shown or handed to the open screen, and reported delivered. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer the app creates, filled by the create listener set in phone.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** The other member of the room, and this device's user (on a socket of his own to join it). */
    private Peer other, here;
    private PUser me;
    /**
     * Set by each chat test, and read by stored to load that room's messages.
     */
    private String groupId;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void phone() throws Exception {
        Backend.bindSinchService();
        other = new Peer(Backend.signUp(Backend.newPhone(), "Ann", "Other").getObjectId());
        me = Backend.signUp(Backend.newPhone(), "Bob", "Here");
        here = new Peer(me.getObjectId());
        // A fresh process: no screen open yet.
        Constants.CURRENT_GROUP = "";
        DatabaseHelper.mInstance = null;
        // The ringer is on; every sound the app plays is kept.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every data source gets an empty media info, so players can be prepared without a real
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void close() {
        other.close();
        here.close();
        ByTextoApplication.getAppInstance().getSocket().off();
        ByTextoApplication.getAppInstance().getSocket().disconnect();
        DatabaseHelper.mInstance = null;
    }

    /** The push host: the data message goes to the receiver and the service the manifest registers for it. */
    private void push(Map<String, String> data) throws Exception {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        PackageManager pm = app.getPackageManager();
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(extras);
        // Fails here if the manifest no longer routes the RECEIVE action to FirebaseDataReceiver,
        // before anything is sent.
        assertEquals(FirebaseDataReceiver.class.getName(), pm.queryBroadcastReceivers(receive, 0).get(0).activityInfo.name);
        app.sendBroadcast(receive);
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtras(extras);
        // The messaging event goes to whichever service the manifest declares for it, loaded by
        // name and given one start command.
        ResolveInfo service = pm.resolveService(event, 0);
        event.setComponent(new ComponentName(app, service.serviceInfo.name));
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), event).create().startCommand(0, 1);
    }

    /** The chat server's push for a message: the message's keys plus the recipient's counts. */
    private static Map<String, String> payload(JSONObject message, String unread, String badge) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Every key of the message becomes a string value, and nested JSON values are written as
        // their JSON text.
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, String.valueOf(message.get(key)));
        }
        data.put("unread_msg", unread);
        data.put("badge", badge);
        return data;
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        // With the app's only process marked cached, it does not count as in front, so the push
        // takes the background path.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private List<MessageChat> stored() {
        // A helper of its own, closed after reading, so the app's instance is untouched.
        DatabaseHelper db = new DatabaseHelper(app, "Brinovik_" + me.getObjectId() + ".db");
        List<MessageChat> chats = db.getChatList(groupId);
        db.close();
        return chats;
    }

    /** Ids of the users the chat server has the message delivered to (/chat-information, asked by its sender). */
    private String deliveredTo(String chatId) throws Exception {
        // Asked as the sender. The delivered and read lists are joined, so a recipient who has
        // read the message also appears.
        JSONObject data = Peer.post("chat-information", "user_id", other.userId, "chat_id", chatId).getJSONObject("data");
        StringBuilder ids = new StringBuilder();
        for (String list : new String[]{"delivered", "read"}) {
            JSONArray rows = data.getJSONArray(list);
            for (int i = 0; i < rows.length(); i++) {
                ids.append(rows.getJSONObject(i).getString("user_id")).append(' ');
            }
        }
        // Space-separated ids. With a single recipient this is just that id, which the tests
        // compare with me's object id.
        return ids.toString().trim();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void chatPushInBackgroundIsStoredNotifiedAndDelivered() throws Exception {
        groupId = other.createRoom("Harbour walk", here).getString("group_id");
        JSONObject message = other.say(groupId, "See you at the pier");
        // The home screen's launcher takes badge counts.
        ComponentName launcher = new ComponentName("org.example.launcher", "org.example.launcher.Badges");
        // A receiver is registered for the badge action, so the app has a target to broadcast the
        // count to.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        inBackground();

        // unread "1" and badge "3" differ, so the title can be checked against the unread count
        // and the broadcast against the badge count.
        push(payload(message, "1", "3"));

        Backend.waitFor(() -> stored().size() == 1);
        assertEquals("See you at the pier", stored().get(0).getMessage());
        assertEquals(message.getString("_id"), stored().get(0).getChatId());
        Notification shown = notifications().get(0);
        assertEquals("1  new message", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at the pier", shown.extras.getString(Notification.EXTRA_TEXT));
        // Opening the notification starts the rooms list, marked as coming from a notification.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GroupActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("notification", opens.getStringExtra("from"));
        boolean badged = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only a broadcast with the badge action and a count of 3 makes this true.
            badged |= "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) && sent.getIntExtra("badge_count", 0) == 3;
        }
        assertTrue(badged);
        // The delivery report reaches the server asynchronously, so the test waits for it.
        Backend.waitFor(() -> deliveredTo(message.getString("_id")).equals(me.getObjectId()));
    }

    @Test
    public void notificationsOffStoresAndReportsWithoutNotification() throws Exception {
        groupId = other.createRoom("Night shift", here).getString("group_id");
        me.setNotificationEnabled(false);
        // Saved, so the disabled setting is what the app sees when the push arrives.
        me.save();
        JSONObject message = other.say(groupId, "Quiet please");
        inBackground();

        push(payload(message, "1", "1"));

        Backend.waitFor(() -> stored().size() == 1);
        Backend.waitFor(() -> deliveredTo(message.getString("_id")).equals(me.getObjectId()));
        // Asserted only after both waits, so the push has been fully handled before its missing
        // notification is checked.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void twoPushesBeforeTheFirstIsHandledAreBothStoredAndDelivered() throws Exception {
        groupId = other.createRoom("Ferry", here).getString("group_id");
        JSONObject first = other.say(groupId, "Boarding at nine");
        JSONObject second = other.say(groupId, "Gate B");
        inBackground();
        // Both pushes reach the running service before the main thread gets to the first one's task.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held in a list rather than run, so both start commands reach the
        // service before either task runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (JSONObject message : new JSONObject[]{first, second}) {
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> entry : payload(message, "1", "1").entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            // The same running service instance receives each push directly, with no receiver
            // involved.
            service.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras), 0, 1);
        }
        // The held tasks run in order, and both messages must be stored with the first one first.
        held.forEach(Runnable::run);

        Backend.waitFor(() -> stored().size() == 2);
        assertEquals("Boarding at nine", stored().get(0).getMessage());
        Backend.waitFor(() -> deliveredTo(first.getString("_id")).equals(me.getObjectId()));
    }

    /**
     * Counts the recorded players that are currently playing.
     */
    private int sounds() {
        int started = 0;
        for (ShadowMediaPlayer player : players) {
            started += player.getState() == ShadowMediaPlayer.State.STARTED ? 1 : 0;
        }
        return started;
    }

    @Test
    public void inFrontThePushGoesToTheOpenRoomsListAndSoundsOnlyForOtherPhones() throws Exception {
        groupId = other.createRoom("Choir", here).getString("group_id");
        other.say(groupId, "Rehearsal at six");
        // The rooms list is open in front, and the process is not marked as in the background
        // here.
        GroupActivity rooms = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView list = rooms.findViewById(R.id.lv_conversations);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        JSONObject message = other.say(groupId, "Bring the scores");
        // The socket updates the open list with the new message before any push arrives.
        Backend.waitFor(() -> "Bring the scores".equals(row(list, R.id.tv_conv_desc)));

        // The server counts both messages unread; the rooms list shows the push's count.
        push(payload(message, "2", "2"));
        Backend.waitFor(() -> "2".equals(row(list, R.id.tv_unread_messages)));
        // Being in front, the push raises no notification and plays a single sound.
        assertTrue(notifications().isEmpty());
        assertEquals(1, sounds());

        here.token = FirebaseInstanceId.getInstance().getToken();
        // here takes this device's push token, so a push about the message here posts comes from
        // this phone. It updates the row but plays no sound, and the count stays 1.
        push(payload(here.say(groupId, "On my way"), "0", "2"));
        Backend.waitFor(() -> "On my way".equals(row(list, R.id.tv_conv_desc)));
        assertEquals(1, sounds());
    }

    /** What the rooms list's first row shows in the given view. */
    private static String row(ListView list, int id) {
        // Builds row 0 afresh on each call, so it reflects the adapter's current data.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void callPushIsRelayedToTheCallingServiceWhichOpensTheIncomingCallScreen() throws Exception {
        PUser caller = Backend.signUp(Backend.newPhone(), "Cal", "Ler");
        // A local me used only in this test, which needs no room.
        PUser me = Backend.signUp(Backend.newPhone(), "Bob", "Here");
        // An earlier run of the app started the calling client for this user; then the app was closed.
        SinchService earlier = Robolectric.setupService(SinchService.class);
        ((SinchService.SinchServiceInterface) earlier.onBind(null)).startClient(me.getObjectId());
        earlier.onDestroy();
        // The calling service is bound again, as a fresh start of the app would do.
        Backend.bindSinchService();
        // The caller's phone: its call to an absent user asks for a push.
        SinchClient callerPhone = Sinch.getSinchClientBuilder().context(app).userId(caller.getObjectId()).build();
        callerPhone.setSupportCalling(true);
        callerPhone.start();
        List<PushPair> pushes = new ArrayList<>();
        Call placed = callerPhone.getCallClient().callUser(me.getObjectId());
        placed.addCallListener(new CallListener() {
            public void onCallProgressing(Call call) {
            }

            public void onCallEstablished(Call call) {
            }

            public void onCallEnded(Call call) {
            }

            // The callee has no running client, so the library asks the caller's side to send a
            // push, and collecting the pairs shows the call was placed.
            public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
                pushes.addAll(pushPairs);
            }
        });
        Backend.waitFor(() -> !pushes.isEmpty());

        // The push the calling host sends the callee's phone for it (stubs/java SinchHelpers).
        push(Collections.singletonMap("sinch", new JSONObject().put("call_id", placed.getCallId()).put("callee", me.getObjectId()).toString()));

        // Built with the intent the calling service started, and it must show the caller's id once
        // the call is resolved.
        IncomingCallScreenActivity screen = Robolectric.buildActivity(IncomingCallScreenActivity.class,
                Backend.next(IncomingCallScreenActivity.class)).setup().get();
        Backend.waitFor(() -> caller.getObjectId().equals(((TextView) screen.findViewById(R.id.remoteUser)).getText().toString()));
        // The caller's client is ended so it does not outlive the test.
        callerPhone.terminate();
    }
}
