package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.ViewGroup;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.services.DownloadingService;
import com.brinovik.app.android.services.UploadService;
import com.brinovik.app.android.utils.Constants;

import io.socket.client.IO;
import io.socket.client.Socket;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** J7, J8, J9: a room of two, Ann in the app and Bea on another device (a raw socket). */
@RunWith(RobolectricTestRunner.class)
public class StartChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PUser ann;
    private Device bea;
    private String room;
    private DatabaseHelper db;
    /** Whether the test plays the phone's part: running started services and completing downloads. */
    private boolean hostRuns = true;
    private final List<Socket> sockets = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void roomOfTwo() throws Exception {
        ShadowLog.stream = System.out;
        Backend.bindSinchService();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        bea = new Device(Backend.signUp(Backend.newPhone(), "Bea", "Stone"));
        ann = Backend.signUp(Backend.newPhone(), "Ann", "Lee");
        JSONObject created = new Device(ann).emit("addGroup", new JSONObject().put("user_id", ann.getObjectId()).put("title", "Book club"), "addgroup");
        room = created.getJSONObject("data").getString("group_id");
        bea.emit("checkCode", new JSONObject().put("user_id", bea.user.getObjectId()).put("code", created.getJSONObject("data").getString("code")), "checkcode");
    }

    @After
    public void close() {
        if (db != null) db.close();
        for (Socket s : sockets) {
            s.disconnect();
        }
        Socket socket = ByTextoApplication.getAppInstance().getSocket();
        socket.off();
        socket.disconnect();
    }

    @Test
    public void textGoesBothWays() throws Exception {
        for (int i = 1; i <= 12; i++) {
            beaSays("b" + i);
        }
        ActivityController<GroupActivity> rooms = roomsList(10);
        beaSays("b13");
        beaSays("b14");
        until(() -> db().getChatList(room).size() == 12);
        ActivityController<StartChatActivity> chat = openChat(rooms);
        RecyclerView rv = chat.get().findViewById(R.id.rv_chat);
        // history from the database: the last 10 read, then b13 and b14 behind the unread divider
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
        pullDown(chat.get());
        until(() -> rv.getAdapter().getItemCount() == 14);
        assertEquals("b1", text(row(rv, 0), R.id.tv_Message));

        // typed and sent: stored with its tempChatId, matched with the echo, on Bea's device live
        send(chat.get(), "  Hello   Bea ");
        MessageChat mine = last();
        assertEquals("Hello Bea", mine.getMessage());
        JSONObject got = bea.event("chatsend_v2", 14).getJSONObject("data");
        assertEquals("Hello Bea", got.getString("message"));
        assertEquals(mine.getTempChatId(), got.getString("tempChatId"));
        until(() -> got.getString("_id").equals(last().getChatId()));
        assertEquals(15, db().getChatList(room).size());
        // delivered, not read: gray ticks; Bea reads it: blue
        assertEquals(R.drawable.ic_done_all_gray, tick(row(rv, 14)));
        JSONObject bearoom = beaRooms().getJSONArray("data").getJSONObject(0);
        assertEquals("Hello Bea", bearoom.getString("last_message"));
        assertEquals("1", bearoom.getString("unread_msg"));
        bea.socket.emit("chatTack", new JSONObject().put("user_id", bea.user.getObjectId()).put("group_id", room));
        until(() -> "2".equals(last().getReadCount()));
        until(() -> tick(row(rv, 14)) == R.drawable.ic_done_all_blue);

        // Bea answers: shown live, and Ann's app marks it read
        beaSays("Fine, thanks");
        until(() -> rv.getAdapter().getItemCount() == 16);
        assertEquals("Fine, thanks", text(row(rv, 15), R.id.tv_Message));
        until(() -> bea.count("setchangeReadCountV2") > 0 && "2".equals(bea.event("setchangeReadCountV2", bea.count("setchangeReadCountV2") - 1).getJSONObject("data").getString("read_count")));

        // nothing but blanks: not sent
        send(chat.get(), "   ");
        assertEquals(16, db().getChatList(room).size());
    }

    @Test
    public void attachmentsGoAndCome() throws Exception {
        StartChatActivity chat = openChat(roomsList(0)).get();
        RecyclerView rv = chat.findViewById(R.id.rv_chat);

        // Ann sends a photo and a PDF: stored, thumbnails out, files uploaded, both on Bea's device
        pick(chat, R.id.select_file, jpeg("beach.jpg"));
        MessageChat photo = last();
        assertTrue(new File(photo.getLocalPath()).exists());
        JSONObject beaPhoto = bea.event("chatsend_v2", 0).getJSONObject("data");
        assertEquals("jpg", beaPhoto.getString("mime_type"));
        assertEquals((byte) 0xFF, get(beaPhoto.getString("message"))[0]);
        assertEquals((byte) 0xFF, get(beaPhoto.getString("thumbnail_key"))[0]);
        until(() -> beaPhoto.getString("message").equals(last().getMessage()) && last().isUpload());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.wheelProgress).getVisibility());

        byte[] pdf = pdf();
        pick(chat, R.id.select_drive, file("notes.pdf", pdf));
        JSONObject beaPdf = bea.event("chatsend_v2", 1).getJSONObject("data");
        org.junit.Assert.assertArrayEquals(pdf, get(beaPdf.getString("message")));
        assertEquals((byte) 0xFF, get(beaPdf.getString("thumbnail_key"))[0]);

        // Bea sends a photo and a PDF: Ann's app downloads them (auto-download on) and opens them
        beaSendsFile("chat_send_1.jpg", Files.readAllBytes(jpeg("sea.jpg").toPath()));
        until(() -> rv.getAdapter().getItemCount() == 3 && last().isDownload());
        row(rv, 2).findViewById(R.id.img_Message).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
        until(() -> ((android.widget.ImageView) viewer.findViewById(R.id.img_full_image)).getDrawable() != null);
        Gallery gallery = new Gallery();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        viewer.findViewById(R.id.tv_download).performClick();
        until(() -> viewer.isFinishing());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(gallery.added.getAsString("_data")).exists());

        beaSendsFile("chat_send_2.pdf", pdf);
        until(() -> rv.getAdapter().getItemCount() == 4 && last().isDownload());
        assertEquals(4, db().getChatList(room).size());
        row(rv, 3).findViewById(R.id.img_Message).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        org.junit.Assert.assertArrayEquals(pdf, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    /** Ann's rooms list, once it has stored the room and the given number of its messages. */
    private ActivityController<GroupActivity> roomsList(int messages) throws Exception {
        ActivityController<GroupActivity> rooms = Robolectric.buildActivity(GroupActivity.class).setup();
        until(() -> db().getAllGroup().size() == 1 && db().getChatList(room).size() == messages);
        return rooms;
    }

    /** A tap on the room in the list: the chat opens with the intent the list sends. */
    private ActivityController<StartChatActivity> openChat(ActivityController<GroupActivity> rooms) throws Exception {
        ListView list = rooms.get().findViewById(R.id.lv_conversations);
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        rooms.pause().stop();
        ActivityController<StartChatActivity> chat = Robolectric.buildActivity(StartChatActivity.class, open).setup();
        until(() -> ByTextoApplication.getAppInstance().getSocket().connected());
        return chat;
    }

    /** The row of the chat list at that position, laid out. */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The user pulls the list down, as far as the refresh layout asks for. */
    private static void pullDown(StartChatActivity chat) throws Exception {
        SwipeRefreshLayout layout = chat.findViewById(R.id.srl_conversation);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private MessageChat last() {
        List<MessageChat> list = db().getChatList(room);
        return list.get(list.size() - 1);
    }

    /** Bea's rooms list as the server gives it to her device. */
    private JSONObject beaRooms() throws Exception {
        return post("grouplist", "user_id", bea.user.getObjectId(), "limit", "0", "page", "0");
    }

    private static JSONObject post(String route, String... parts) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < parts.length; i += 2) {
            body.addFormDataPart(parts[i], parts[i + 1]);
        }
        Request request = new Request.Builder().url(Constants.SERVER_URL + route).post(body.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** The media store of a device as an app of target SDK 28 sees it: a new picture is added with its file path. */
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

    /** The user taps the attach button, picks the source in the dialog, and the picker hands back the file. */
    private static void pick(StartChatActivity chat, int source, File file) {
        ((ViewGroup) chat.findViewById(R.id.lay_send)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits as the phone goes on: the main looper runs, the services the app starts run (each created and handed
     * its intent), and queued downloads are fetched to their destination and reported complete.
     */
    private void until(Callable<Boolean> condition) throws Exception {
        Backend.waitFor(() -> {
            if (hostRuns) {
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                            .create().startCommand(0, 1);
                }
                completeDownloads();
            }
            return condition.call();
        });
    }

    private void completeDownloads() throws Exception {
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

    /** Bea's device sends a file: its thumbnail over the socket, then the file to /save_file. */
    private void beaSendsFile(String name, byte[] bytes) throws Exception {
        JSONObject echo = bea.emit("chatImageSend2V2", new JSONObject().put("message", "File").put("thumb_name", "64*64" + name + ".jpg")
                .put("thumb_image", bytes).put("image_name", name).put("image", "").put("group_id", room).put("user_id", bea.user.getObjectId())
                .put("message_type", "1").put("check", "/bea/" + name).put("fcmToken", "bea-device").put("tempChatId", String.valueOf(System.nanoTime())), "chatsend_v2");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("chat_id", echo.getJSONObject("data").getString("_id"))
                .addFormDataPart("fcmToken", "bea-device").addFormDataPart("profileimage", name, RequestBody.create(null, bytes)).build();
        new OkHttpClient().newCall(new Request.Builder().url(Constants.SERVER_URL + "save_file").post(body).build()).execute().close();
    }

    private static byte[] get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File dir = Files.createTempDirectory("picked").toFile();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A photo as a camera writes it: a real JPEG. */
    private static File jpeg(String name) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0x3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return file(name, out.toByteArray());
    }

    /** A one-page PDF. */
    private static byte[] pdf() {
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getBytes();
    }

    private DatabaseHelper db() {
        if (db == null) db = new DatabaseHelper(app, "Brinovik_" + ann.getObjectId() + ".db");
        return db;
    }

    private void beaSays(String text) throws Exception {
        bea.emit("chatSend_V2", new JSONObject().put("message", text).put("group_id", room).put("user_id", bea.user.getObjectId())
                .put("message_type", "0").put("fcmToken", "bea-device").put("tempChatId", String.valueOf(System.nanoTime())), "chatsend_v2");
    }

    /** Another device of a user: a socket of its own that keeps every event it gets. */
    private class Device {
        final PUser user;
        final Socket socket;
        final List<JSONObject[]> got = new ArrayList<>();
        final List<String> names = new ArrayList<>();

        Device(PUser user) throws Exception {
            this.user = user;
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(Constants.SERVER_URL, options);
            sockets.add(socket);
            for (String event : new String[]{"addgroup", "checkcode", "chatsend_v2", "setchangeReadCountV2", "deletechatV2", "newmember"}) {
                socket.on(event, args -> {
                    synchronized (got) {
                        names.add(event);
                        got.add(new JSONObject[]{(JSONObject) args[0]});
                    }
                });
            }
            socket.connect();
        }

        int count(String event) {
            synchronized (got) {
                int n = 0;
                for (String name : names) {
                    if (name.equals(event)) n++;
                }
                return n;
            }
        }

        /** The n-th (0-based) payload of the event, waiting for it. */
        JSONObject event(String event, int n) throws Exception {
            until(() -> count(event) > n);
            synchronized (got) {
                int k = 0;
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equals(event) && k++ == n) return got.get(i)[0];
                }
            }
            throw new AssertionError();
        }

        /** Emits and returns the next answer of the given name. */
        JSONObject emit(String event, JSONObject payload, String answer) throws Exception {
            int n = count(answer);
            socket.emit(event, payload);
            return event(answer, n);
        }
    }
}
