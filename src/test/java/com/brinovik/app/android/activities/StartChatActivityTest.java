package com.brinovik.app.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.Peer;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.services.DownloadingService;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.services.UploadService;
import com.brinovik.app.android.utils.Utils;
import com.google.common.io.ByteStreams;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import io.socket.client.Socket;

import okhttp3.OkHttpClient;
import okhttp3.Request;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The chat of a room of two, Ann in the app, Bea on another device (a socket of her own). The chat
 * opens as a tap in Ann's rooms list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Peer> peers = new ArrayList<>();
    private String annPhone;
    private PUser ann;
    private Peer bea;
    private String room, code;
    private DatabaseHelper db;
    /** Whether the phone runs the services the app starts and completes its downloads (see until). */
    private boolean hostRuns = true;
    private ActivityController<GroupActivity> rooms;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void roomOfTwo() throws Exception {
        DatabaseHelper.mInstance = null; // each test is a new start of the app
        StartChatActivity.localList.clear();
        Backend.bindSinchService();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        bea = peer(Backend.signUp(Backend.newPhone(), "Bea", "Stone"));
        annPhone = Backend.newPhone();
        ann = Backend.signUp(annPhone, "Ann", "Lee");
        JSONObject created = peer(ann).createRoom("Book club", bea);
        room = created.getString("group_id");
        code = created.getString("code");
    }

    @After
    public void close() {
        if (db != null) db.close();
        DatabaseHelper.mInstance = null;
        for (Peer peer : peers) {
            peer.close();
        }
        Socket socket = ByTextoApplication.getAppInstance().getSocket();
        socket.off();
        socket.disconnect();
    }

    @Test
    public void textGoesBothWays() throws Exception {
        for (int i = 1; i <= 12; i++) {
            bea.say(room, "b" + i);
        }
        ActivityController<GroupActivity> rooms = roomsList(10);
        bea.say(room, "b13");
        bea.say(room, "b14");
        until(() -> db().getChatList(room).size() == 12);
        StartChatActivity chat = openChat(rooms);
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        // the history from the database: the ten the list got read, b13 and b14 below the unread divider
        until(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals("b3", text(row(rv, 0), R.id.tv_Message));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.tv_Message_date).getVisibility());
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.tv_Message_date).getVisibility());
        assertTrue(text(row(rv, 0), R.id.tv_message_hour).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, row(rv, 9).findViewById(R.id.tv_UnreadMessage).getVisibility());
        assertEquals("b13", text(row(rv, 10), R.id.tv_Message));
        assertEquals(View.VISIBLE, row(rv, 10).findViewById(R.id.tv_UnreadMessage).getVisibility());

        // pulled down: the older b1 and b2 come from /chat-list
        rv.scrollToPosition(0);
        pullDown(chat);
        until(() -> rv.getAdapter().getItemCount() == 14);
        assertEquals("b1", text(row(rv, 0), R.id.tv_Message));

        // typed and sent: stored with its tempChatId, matched with the echo, live on Bea's device
        send(chat, "  Hello   Bea ");
        MessageChat mine = last();
        assertEquals("Hello Bea", mine.getMessage());
        JSONObject got = beaGot("chatsend_v2", 14).getJSONObject("data");
        assertEquals("Hello Bea", got.getString("message"));
        assertEquals(mine.getTempChatId(), got.getString("tempChatId"));
        until(() -> got.getString("_id").equals(last().getChatId()));
        assertEquals(15, db().getChatList(room).size());
        JSONObject beaRoom = Peer.post("grouplist", "user_id", bea.userId, "limit", "0", "page", "0").getJSONArray("data").getJSONObject(0);
        assertEquals("Hello Bea", beaRoom.getString("last_message"));
        assertEquals("1", beaRoom.getString("unread_msg"));
        // delivered: gray ticks; once Bea has read it, blue
        assertEquals(R.drawable.ic_done_all_gray, tick(row(rv, 14)));
        bea.socket.emit("chatTack", new JSONObject().put("user_id", bea.userId).put("group_id", room));
        until(() -> tick(row(rv, 14)) == R.drawable.ic_done_all_blue);
        assertEquals("2", last().getReadCount());

        // Bea answers: shown live, and Ann's app tells the server it is read
        bea.say(room, "Fine, thanks");
        until(() -> rv.getAdapter().getItemCount() == 16);
        assertEquals("Fine, thanks", text(row(rv, 15), R.id.tv_Message));
        String answer = beaGot("chatsend_v2", 15).getJSONObject("data").getString("_id");
        until(() -> beaGot("setchangeReadCountV2", answer) != null);
        assertEquals("2", beaGot("setchangeReadCountV2", answer).getString("read_count"));

        // blanks only: nothing is sent
        send(chat, "   ");
        assertEquals(16, db().getChatList(room).size());
        assertEquals(16, bea.count("chatsend_v2"));
    }

    /** The rule: a message that comes in while the chat is open is a new row at the end of the list. */
    @Test
    public void incomingMessageIsAnInsertedRow() throws Exception {
        bea.say(room, "Hi");
        StartChatActivity chat = openChat(roomsList(1));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        until(() -> rv.getAdapter().getItemCount() == 1);
        List<Integer> inserted = new ArrayList<>();
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        bea.say(room, "Still there?");
        until(() -> rv.getAdapter().getItemCount() == 2);
        settle();
        assertEquals(Collections.singletonList(1), inserted);
        assertEquals("Still there?", text(row(rv, 1), R.id.tv_Message));
    }

    /** The rule: room details that carry no member count still open the room's chat. */
    @Test
    public void opensWithoutMemberCount() throws Exception {
        shadowOf((ListView) roomsList(0).get().findViewById(R.id.lv_conversations)).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        GroupDetail details = (GroupDetail) open.getSerializableExtra("GroupDetails");
        details.setMemberCount(null);
        StartChatActivity chat = Robolectric.buildActivity(StartChatActivity.class, open.putExtra("GroupDetails", details)).setup().get();
        assertEquals("Book club", text(chat.getWindow().getDecorView(), R.id.tv_title));
    }

    /** The rule: a pull for older messages that the server turns down (the room was deleted meanwhile) ends the refresh. */
    @Test
    public void refusedPullEndsTheRefresh() throws Exception {
        bea.say(room, "Bye");
        StartChatActivity chat = openChat(roomsList(1));
        peer(ann).ask("groupDelete", new JSONObject().put("group_id", room), "groupdelete");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        SwipeRefreshLayout layout = chat.findViewById(R.id.srl_conversation);
        layout.setRefreshing(true);
        pullDown(chat);
        until(() -> !layout.isRefreshing());
    }

    @Test
    public void attachmentsGoAndCome() throws Exception {
        StartChatActivity chat = openChat(roomsList(0));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);

        // Ann sends a photo and a PDF: stored, thumbnails out, files uploaded, both on Bea's device
        pick(chat, R.id.select_file, jpeg("beach.jpg"));
        assertTrue(new File(last().getLocalPath()).exists());
        JSONObject beaPhoto = beaGot("chatsend_v2", 0).getJSONObject("data");
        assertEquals("jpg", beaPhoto.getString("mime_type"));
        assertEquals((byte) 0xFF, get(beaPhoto.getString("message"))[0]);
        assertEquals((byte) 0xFF, get(beaPhoto.getString("thumbnail_key"))[0]);
        until(() -> beaPhoto.getString("message").equals(last().getMessage()) && last().isUpload());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.wheelProgress).getVisibility());

        byte[] pdf = pdf();
        pick(chat, R.id.select_drive, file("notes.pdf", pdf));
        JSONObject beaPdf = beaGot("chatsend_v2", 1).getJSONObject("data");
        assertArrayEquals(pdf, get(beaPdf.getString("message")));
        assertEquals((byte) 0xFF, get(beaPdf.getString("thumbnail_key"))[0]);

        // Bea sends a photo and a PDF: Ann's app downloads them (auto-download is on) and opens them
        bea.sendFile(room, "chat_send_1.jpg", Files.readAllBytes(jpeg("sea.jpg").toPath()));
        until(() -> rv.getAdapter().getItemCount() == 3 && last().isDownload());
        row(rv, 2).findViewById(R.id.img_Message).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
        until(() -> ((ImageView) viewer.findViewById(R.id.img_full_image)).getDrawable() != null);
        Gallery gallery = new Gallery();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        viewer.findViewById(R.id.tv_download).performClick();
        until(viewer::isFinishing);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(gallery.added.getAsString("_data")).exists());

        bea.sendFile(room, "chat_send_2.pdf", pdf);
        until(() -> rv.getAdapter().getItemCount() == 4 && last().isDownload());
        Backend.picturesInExternalStorage();
        row(rv, 3).findViewById(R.id.img_Message).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertArrayEquals(pdf, ByteStreams.toByteArray(app.getContentResolver().openInputStream(open.getData())));
    }

    @Test
    public void messageActions() throws Exception {
        Peer cy = member("Cy", "Moss");
        member("Dan", "Ross");
        ann = (PUser) ParseUser.logIn(annPhone, Utils.getPassword(annPhone));
        FirebaseAuth.getInstance().signInWithPhoneNumber(annPhone);
        StartChatActivity chat = openChat(roomsList(0));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        send(chat, "Meet at six");
        until(() -> last().getChatId() != null);
        String id = last().getChatId();
        bea.socket.emit("chatTack", new JSONObject().put("user_id", bea.userId).put("group_id", room));
        until(() -> "2".equals(last().getReadCount()));
        cy.ask("setudpateDeliverV2", new JSONObject().put("chat_id", id), "getudpateDeliverV2");

        // long-press: the options bar; copy puts the text on the clipboard
        View bar = chat.findViewById(R.id.lay_opbar_container);
        row(rv, 0).findViewById(R.id.lay_content).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        chat.findViewById(R.id.ic_copy).performClick();
        assertEquals("Meet at six", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.text_copy_to_clip), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bar.getVisibility());

        // info (own messages only): read by Bea, delivered to Cy, Dan pending
        row(rv, 0).findViewById(R.id.lay_content).performLongClick();
        chat.findViewById(R.id.ic_info).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("chat_id"));
        MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, intent).setup().get();
        RecyclerView readBy = info.findViewById(R.id.recycler_view_read_by);
        RecyclerView deliveredTo = info.findViewById(R.id.recycler_view_delivered_to);
        until(() -> readBy.getAdapter() != null && deliveredTo.getAdapter() != null);
        assertEquals("Bea Stone", text(row(readBy, 0), R.id.tv_member_name));
        assertEquals(1, readBy.getAdapter().getItemCount());
        assertEquals("Cy Moss", text(row(deliveredTo, 0), R.id.tv_member_name));
        assertEquals("1 Remaining", text(info.getWindow().getDecorView(), R.id.tv_remaining));
    }

    /** The rule: delete for me leaves the others' copies; delete for everyone takes it from both members. */
    @Test
    public void deleteForMeVersusForEveryone() throws Exception {
        bea.say(room, "Bea's draft");
        StartChatActivity chat = openChat(roomsList(1));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        send(chat, "Ann's typo");
        send(chat, "Ann's secret");
        until(() -> bea.count("chatsend_v2") == 3 && last().getChatId() != null);
        String draft = beaGot("chatsend_v2", 0).getJSONObject("data").getString("_id");
        String typo = beaGot("chatsend_v2", 1).getJSONObject("data").getString("_id");
        String secret = beaGot("chatsend_v2", 2).getJSONObject("data").getString("_id");

        // Bea's message offers delete for me only; Ann's offer both
        AlertDialog dialog = remove(chat, rv, 0);
        assertEquals("Delete for me", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rv.getAdapter().getItemCount() == 2);
        dialog = remove(chat, rv, 0);
        assertEquals("Delete for everyone", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Delete for me", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> rv.getAdapter().getItemCount() == 1);
        // for me: gone from Ann's chat and her database, Bea told nothing and still has both
        assertEquals(1, db().getChatList(room).size());
        assertEquals(0, bea.count("deletechatV2"));
        assertEquals("0", beaCopy(draft).getString("is_deleted"));
        assertEquals("0", beaCopy(typo).getString("is_deleted"));

        remove(chat, rv, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rv.getAdapter().getItemCount() == 0 && db().getChatList(room).isEmpty());
        JSONObject toBea = beaGot("deletechatV2", 0).getJSONObject("data");
        assertEquals(secret, toBea.getString("_id"));
        assertEquals("1", toBea.getString("is_deleted"));

        // Bea takes back her own message for everyone: it leaves Ann's open chat too
        bea.say(room, "Bea's second thought");
        until(() -> rv.getAdapter().getItemCount() == 1);
        String thought = beaGot("chatsend_v2", 3).getJSONObject("data").getString("_id");
        bea.ask("deleteChatV2", new JSONObject().put("group_id", room).put("chat_id", thought).put("delete_type", "2"), "deletechatV2");
        until(() -> rv.getAdapter().getItemCount() == 0 && db().getChatList(room).isEmpty());

        // back in the rooms list: the room is there, with nothing left to preview
        chat.onBackPressed();
        until(chat::isFinishing);
        rooms.restart().resume();
        until(() -> ((ListView) rooms.get().findViewById(R.id.lv_conversations)).getChildCount() == 1
                && text(((ListView) rooms.get().findViewById(R.id.lv_conversations)).getChildAt(0), R.id.tv_conv_desc).isEmpty());
    }

    /** The rule: an upload that fails shows retry on the document, and retry uploads it again. */
    @Test
    public void retryAfterFailedUpload() throws Exception {
        StartChatActivity chat = openChat(roomsList(0));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        byte[] pdf = pdf();
        hostRuns = false;
        pick(chat, R.id.select_drive, file("minutes.pdf", pdf));
        until(() -> last().getChatId() != null);
        settle();
        // the document's copy cannot be read when the upload runs: it fails; by the retry it can
        File sent = new File(last().getLocalPath());
        assertTrue(sent.delete());
        hostRuns = true;
        until(() -> row(rv, 0).findViewById(R.id.img_retry).getVisibility() == View.VISIBLE);
        assertEquals(0, bea.count("chatsend_v2"));

        Files.write(sent.toPath(), pdf);
        row(rv, 0).findViewById(R.id.img_retry).performClick();
        JSONObject toBea = beaGot("chatsend_v2", 0).getJSONObject("data");
        assertArrayEquals(pdf, get(toBea.getString("message")));
        until(() -> toBea.getString("message").equals(last().getMessage()));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.img_retry).getVisibility());
    }

    /** The rule: with auto-download off a received file waits for a tap on download; on, it comes by itself. */
    @Test
    public void autoDownloadOffThenOn() throws Exception {
        StartChatActivity chat = openChat(roomsList(0));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        ann.setAutoSavePhotos(false);
        bea.sendFile(room, "chat_send_3.jpg", Files.readAllBytes(jpeg("hill.jpg").toPath()));
        until(() -> rv.getAdapter().getItemCount() == 1);
        settle();
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        View download = row(rv, 0).findViewById(R.id.img_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        until(() -> last().isDownload());
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        ann.setAutoSavePhotos(true);
        bea.sendFile(room, "chat_send_4.jpg", Files.readAllBytes(jpeg("lake.jpg").toPath()));
        until(() -> rv.getAdapter().getItemCount() == 2 && last().isDownload());
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.img_download).getVisibility());
    }

    /** The rule: storage granted only when the opened chat asks for it still fetches the room's files, as shown. */
    @Test
    public void storageGrantedWhenTheChatAsks() throws Exception {
        bea.sendFile(room, "chat_send_6.jpg", Files.readAllBytes(jpeg("reef.jpg").toPath()));
        ActivityController<GroupActivity> rooms = roomsList(1);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartChatActivity chat = openChat(rooms);
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        until(() -> rv.getAdapter().getItemCount() == 1 && shadowOf(chat).peekNextStartedActivityForResult() != null);
        settle();
        hostRuns = false;
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.img_download).getVisibility());
        // the user allows storage in the system's prompt, which answers the chat's request
        ShadowActivity.IntentForResult prompt = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.onRequestPermissionsResult(prompt.requestCode, prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"),
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.img_download).getVisibility());
    }

    /** Ann's rooms list, once it shows the room and has stored that many of its messages. */
    private ActivityController<GroupActivity> roomsList(int messages) throws Exception {
        rooms = Robolectric.buildActivity(GroupActivity.class).setup();
        ListView list = rooms.get().findViewById(R.id.lv_conversations);
        until(() -> list.getChildCount() == 1 && db().getChatList(room).size() == messages);
        return rooms;
    }

    /** A tap on the room in the list: the chat opens with the intent the list sends, online. */
    private StartChatActivity openChat(ActivityController<GroupActivity> rooms) throws Exception {
        shadowOf((ListView) rooms.get().findViewById(R.id.lv_conversations)).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        rooms.pause().stop();
        StartChatActivity chat = Robolectric.buildActivity(StartChatActivity.class, open).setup().get();
        until(() -> ByTextoApplication.getAppInstance().getSocket().connected());
        return chat;
    }

    /** The row of a list at that position, laid out. */
    private static View row(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        Backend.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int tick(View row) {
        return shadowOf(row.findViewById(R.id.img_read_status).getBackground()).getCreatedFromResId();
    }

    private static void send(StartChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.ic_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press on a row, then remove in the options bar: the delete dialog. */
    private static AlertDialog remove(StartChatActivity chat, RecyclerView rv, int position) throws Exception {
        row(rv, position).findViewById(R.id.lay_content).performLongClick();
        chat.findViewById(R.id.ic_remove).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The user pulls the list down past the refresh threshold: the refresh layout calls its listener (the pull
     * gesture itself needs the widget's drawing animation, which the host does not run).
     */
    private static void pullDown(StartChatActivity chat) throws Exception {
        SwipeRefreshLayout layout = chat.findViewById(R.id.srl_conversation);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The user taps attach, picks the source in the dialog, and the picker hands back the file. */
    private static void pick(StartChatActivity chat, int source, File file) {
        ((ViewGroup) chat.findViewById(R.id.lay_send)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DatabaseHelper db() {
        if (db == null) db = new DatabaseHelper(app, "Brinovik_" + ann.getObjectId() + ".db");
        return db;
    }

    private MessageChat last() {
        List<MessageChat> list = db().getChatList(room);
        return list.get(list.size() - 1);
    }

    /**
     * Waits as the phone goes on: the main looper runs, and (unless a test holds it back) the services the app
     * starts run, each created and handed its intent, and queued downloads are fetched to their destination and
     * reported complete with DOWNLOAD_COMPLETE.
     */
    private void until(Callable<Boolean> condition) throws Exception {
        Backend.waitFor(() -> {
            if (hostRuns) {
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                            .create().startCommand(0, 1);
                }
                ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
                for (long id = 0; id < manager.getRequestCount(); id++) {
                    ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
                    if (request.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                        File to = new File(request.getDestination().getPath());
                        to.getParentFile().mkdirs();
                        Files.write(to.toPath(), get(request.getUri().toString()));
                        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                    }
                }
            }
            return condition.call();
        });
    }

    /** Lets a second of the phone's time pass, so that the replies to what just happened have come in. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
    }

    private Peer peer(PUser user) throws Exception {
        Peer peer = new Peer(user.getObjectId());
        peers.add(peer);
        return peer;
    }

    /** A new user who joins the room with its code on a device of their own (and is then the app's Parse user). */
    private Peer member(String first, String last) throws Exception {
        Peer device = peer(Backend.signUp(Backend.newPhone(), first, last));
        device.join(code);
        return device;
    }

    /** The n-th (from 0) payload of the event on Bea's device, waiting for it. */
    private JSONObject beaGot(String event, int n) throws Exception {
        until(() -> bea.count(event) > n);
        return bea.event(event, n);
    }

    /** The data of the last payload of the event about that message on Bea's device, or null. */
    private JSONObject beaGot(String event, String id) throws Exception {
        JSONObject found = null;
        for (int i = 0; i < bea.count(event); i++) {
            JSONObject data = bea.event(event, i).getJSONObject("data");
            if (data.getString("_id").equals(id)) found = data;
        }
        return found;
    }

    /** Bea's copy of a message, as /chat-list gives it to her device. */
    private JSONObject beaCopy(String id) throws Exception {
        org.json.JSONArray list = Peer.post("chat-list", "user_id", bea.userId, "group_id", room, "limit", "10", "page", "1").getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("_id").equals(id)) return list.getJSONObject(i);
        }
        throw new AssertionError("Bea has no message " + id);
    }

    private static byte[] get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A photo as a camera writes it: a real JPEG. */
    private static File jpeg(String name) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return file(name, out.toByteArray());
    }

    /** A one-page PDF. */
    private static byte[] pdf() {
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getBytes();
    }

    /** The media store of a phone as an app of target SDK 28 sees it: a new picture is added with its file path. */
    public static class Gallery extends ContentProvider {
        volatile ContentValues added;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The rule: of two photos sent at once, the second gone before its upload runs, only the first reaches Bea. */
    @Test
    public void photoGoneBeforeItsUploadIsNotSentAsTheOneBefore() throws Exception {
        StartChatActivity chat = openChat(roomsList(0));
        hostRuns = false;
        pick(chat, R.id.select_file, jpeg("dune.jpg"));
        pick(chat, R.id.select_file, jpeg("cliff.jpg"));
        until(() -> db().getChatList(room).size() == 2
                && db().getChatList(room).get(0).getChatId() != null && last().getChatId() != null);
        settle();
        assertTrue(new File(last().getLocalPath()).delete());
        // the running upload service takes both in turn
        ServiceController<UploadService> upload = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(UploadService.class.getName())) {
                upload = upload == null ? Robolectric.buildService(UploadService.class, intent).create() : upload.withIntent(intent);
                upload.startCommand(0, 1);
            }
        }
        hostRuns = true;
        until(() -> bea.count("chatsend_v2") > 0);
        settle();
        assertEquals(1, bea.count("chatsend_v2"));
    }

    /** The rule: a download that ends after the user has signed out leaves the phone as it is. */
    @Test
    public void downloadEndingAfterSignOut() throws Exception {
        StartChatActivity chat = openChat(roomsList(0));
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        hostRuns = false;
        bea.sendFile(room, "chat_send_5.jpg", Files.readAllBytes(jpeg("dune.jpg").toPath()));
        until(() -> rv.getAdapter().getItemCount() == 1);
        settle();
        ParseUser.logOut();
        // the queued download is fetched and reported complete to the receiver, with no one signed in
        hostRuns = true;
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        until(() -> shadowOf(manager).getRequestCount() > 0);
        settle();
    }
}
