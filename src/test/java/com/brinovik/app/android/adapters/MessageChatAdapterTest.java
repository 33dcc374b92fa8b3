/*
 * Drives the chat adapter inside a real RecyclerView set as an activity's content, against the
 * test backend started once for the class. Rows are read by scrolling to a position and idling the
 * main looper, so a layout pass binds that holder before it is looked up. The first test checks
 * bubble colour by sender and the read tick against the member count kept in Preferences,
 * including a rebind after that count changes. The second checks that a file row's download button
 * reaches the registered listener with its own message, and that the user's own PDF, still
 * uploading, shows its progress wheel and not the retry button.
 */
package com.brinovik.app.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.R;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.network.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The chat's rows: own or other layout, the blue tick once the read count reaches the room's member count, attachments' download and upload state. */
@RunWith(RobolectricTestRunner.class)
public class MessageChatAdapterTest {

    /**
     * Set by each test before any row is read, and used by the row, bubble and tick helpers.
     */
    private RecyclerView rv;

    @BeforeClass
    public static void servers() throws Exception {
        // signUp needs the backend running, and the object id it returns is what marks a message
        // as the device user's own.
        Backend.start();
    }

    @Test
    public void ownOrOtherRowAndReadTick() throws Exception {
        String me = Backend.signUp(Backend.newPhone(), "Ann", "Lee").getObjectId();
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        List<MessageChat> messages = new ArrayList<>();
        // The read counts are "2", equal to the member count set below, giving a blue tick; then
        // "1", short of it; then another user's message; then null, with no count at all, which is
        // expected gray.
        messages.add(message(me, "2"));
        messages.add(message(me, "1"));
        messages.add(message("bea", "2"));
        messages.add(message(me, null));
        // as the chat sets it up, with the member count its last groupdetails stored
        Preferences.setValue(chat, "", "2");
        rv = new RecyclerView(chat);
        rv.setLayoutManager(new LinearLayoutManager(chat));
        // The item click callback only returns true, because row clicks are not under test.
        rv.setAdapter(new MessageChatAdapter(chat, messages, (recyclerView, position, v) -> true, "-1"));
        // Setting the RecyclerView as content gives it a size, so LinearLayoutManager lays out and
        // binds rows.
        chat.setContentView(rv);

        // Rows 0 and 2 are both text messages and differ only in sender, so the colour alone shows
        // the own or other layout.
        assertEquals(chat.getResources().getColor(R.color.bubbleOwn), bubble(0));
        assertEquals(R.drawable.ic_done_all_blue, tick(0));
        assertEquals(R.drawable.ic_done_all_gray, tick(1));
        assertEquals(chat.getResources().getColor(R.color.bubbleOther), bubble(2));
        // Row 2 belongs to another user, so its name view shows the message's nickname.
        assertEquals("Bea Stone", ((TextView) row(2).findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(R.drawable.ic_done_all_gray, tick(3));

        // a third member joined: read by two of three is no longer all
        Preferences.setValue(chat, "", "3");
        // Rows already bound keep their old tick until they are rebound, so the count of 3 only
        // shows after this call: with a read count of 2, the tick is gray.
        rv.getAdapter().notifyDataSetChanged();
        assertEquals(R.drawable.ic_done_all_gray, tick(0));
    }

    @Test
    public void attachmentRowsStartTheirDownloadAndShowTheirUpload() throws Exception {
        String me = Backend.signUp(Backend.newPhone(), "Ann", "Lee").getObjectId();
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Storage access is granted up front, so the rows can check files on disk.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<MessageChat> messages = new ArrayList<>();
        // Not yet downloaded, so this row offers the download button that is clicked below.
        messages.add(file(message("bea", "0"), "jpg", "http://127.0.0.1:8888/files/g1/new.jpg", false));
        // downloaded before, but its file is gone: bound last, it clears the flag of its own row only
        messages.add(file(message("bea", "0"), "jpg", "http://127.0.0.1:8888/files/g1/old.jpg", true));
        // a PDF of mine still uploading, no chat id yet, its preview in .Sent
        MessageChat pdf = file(message(me, "0"), "pdf", "", false);
        // The thumbnail key names the preview file created below, and the upload flag marks the
        // file as still being sent.
        pdf.setThumbnailKey("chat_send_7.jpg");
        pdf.setLocalPath("/sdcard/report.pdf");
        pdf.setUpload(true);
        messages.add(pdf);
        // The preview file is created under the public Pictures directory, so the pdf row finds it
        // on disk.
        File sent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brinovik/.g1/.Sent");
        sent.mkdirs();
        new File(sent, "chat_send_7.jpg").createNewFile();
        List<MessageChat> downloads = new ArrayList<>();
        MessageChatAdapter adapter = new MessageChatAdapter(chat, messages, (recyclerView, position, v) -> true, "-1");
        adapter.setFileDownloadClickedListener(new MessageChatAdapter.FileDownloadClickedListener() {
            public void DownloadClicked(MessageChat message) { downloads.add(message); }
            public void ItemClicked(MessageChat message) { }
            public void RetryClicked(MessageChat message) { }
            public void PermissionRequest() { }
        });
        rv = new RecyclerView(chat);
        rv.setLayoutManager(new LinearLayoutManager(chat));
        rv.setAdapter(adapter);
        chat.setContentView(rv);

        // Row 0's view is kept, then row 1 is bound after it, so a click on row 0 after row 1's
        // bind shows that row 1 changed only its own state.
        View first = row(0);
        row(1);
        // The listener must receive row 0's message, the new.jpg URL, and not row 1's.
        first.findViewById(R.id.img_download).performClick();
        assertEquals(1, downloads.size());
        assertEquals("http://127.0.0.1:8888/files/g1/new.jpg", downloads.get(0).getMessage());

        // The uploading PDF shows its progress wheel and keeps retry hidden.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.wheelProgress).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.img_retry).getVisibility());
    }

    /**
     * Turns a text message into a file message of type "1", using the URL as both the body and the
     * thumbnail key, with the given downloaded flag.
     */
    private static MessageChat file(MessageChat message, String mime, String url, boolean downloaded) {
        message.setMessageType("1");
        message.setMimeType(mime);
        message.setMessage(url);
        message.setThumbnailKey(url);
        message.setDownload(downloaded);
        return message;
    }

    /**
     * Builds a text message in room g1 from userId. readCount may be null, as for the last message
     * of the first test.
     */
    private static MessageChat message(String userId, String readCount) {
        MessageChat message = new MessageChat();
        message.setUserId(userId);
        message.setGroupId("g1");
        message.setMessageType("0");
        message.setMessage("hi");
        message.setNickname("Bea Stone");
        message.setCreatedAt("2026-12-17T09:30:00.000Z");
        message.setReadCount(readCount);
        return message;
    }

    /**
     * Scrolling and then idling the main looper lets layout bind the holder; for a position that
     * is not bound, findViewHolderForAdapterPosition returns null and this throws.
     */
    private View row(int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The bubble's background must be a ColorDrawable, or the cast fails, and its colour is
     * compared with the resource colour.
     */
    private int bubble(int position) {
        return ((ColorDrawable) row(position).findViewById(R.id.contentWithBackground).getBackground()).getColor();
    }

    /**
     * Robolectric records which resource a drawable was created from, so the tick is compared by
     * drawable id.
     */
    private int tick(int position) {
        return shadowOf(row(position).findViewById(R.id.img_read_status).getBackground()).getCreatedFromResId();
    }
}
