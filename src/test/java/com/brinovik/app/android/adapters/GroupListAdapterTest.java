/*
 * Checks the rooms list adapter's rows under Robolectric. Each room comes from a JSON string
 * parsed by Gson, so its fields are filled by their serialized names. Rows are made with getView
 * and read back through their text views. Rooms whose last message is a text, an image or a
 * document are checked, and then one row is passed back as convertView to show that per-row state
 * is reset.
 */
package com.brinovik.app.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinovik.app.android.R;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rooms list's rows: preview of the last message by its kind, and the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class GroupListAdapterTest {

    /**
     * Arguments are placed into the JSON unescaped, so none may hold a quote or backslash. Type
     * "0" is shown as plain text, and type "1" is a file whose mime picks the label: jpg gives
     * "[Image]" and pdf gives "[ Document ]".
     */
    private static GroupDetail room(String title, String type, String mime, String last, String unread) {
        return new Gson().fromJson("{\"group_id\":\"g-" + title + "\",\"title\":\"" + title + "\",\"creator\":\"U1\",\"user_id\":\"U2\","
                + "\"message_type\":\"" + type + "\",\"mime_type\":\"" + mime + "\",\"last_message\":\"" + last + "\","
                + "\"unread_msg\":\"" + unread + "\",\"msg_date\":\"2018-12-17T13:30:00.000Z\",\"created_at\":\"2018-12-01T10:00:00.000Z\"}",
                GroupDetail.class);
    }

    /**
     * A view that is not VISIBLE reads as "", so an expected "" means the view is hidden or empty.
     * Room 1, whose unread count is "0", has its missing badge checked this way.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void rowsShowTheLastMessageByKindAndTheUnreadCount() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<GroupDetail> rooms = new ArrayList<>();
        rooms.add(room("Chess", "0", "", "See you at 8", "3"));
        rooms.add(room("Photos", "1", "jpg", "http://host/files/g/chat_send_1.jpg", "0"));
        rooms.add(room("Papers", "1", "pdf", "http://host/files/g/chat_send_2.pdf", "12"));
        GroupListAdapter adapter = new GroupListAdapter(host, rooms, null);
        // The ListView is only the parent the rows are inflated against and is given no adapter.
        ListView list = new ListView(host);

        View text = adapter.getView(0, null, list);
        assertEquals("See you at 8", text(text, R.id.tv_conv_desc));
        assertEquals("3", text(text, R.id.tv_unread_messages));
        View image = adapter.getView(1, null, list);
        assertEquals("[Image]", text(image, R.id.tv_conv_desc));
        // Index 0 of getCompoundDrawables is the start (left) drawable, the icon set beside the
        // image label.
        assertNotNull(((TextView) image.findViewById(R.id.tv_conv_desc)).getCompoundDrawables()[0]);
        assertEquals("", text(image, R.id.tv_unread_messages));
        View document = adapter.getView(2, null, list);
        assertEquals("[ Document ]", text(document, R.id.tv_conv_desc));
        assertEquals("12", text(document, R.id.tv_unread_messages));

        // A recycled image row shown for a text room loses the camera icon and gets the badge back.
        View recycled = adapter.getView(0, image, list);
        assertEquals("See you at 8", text(recycled, R.id.tv_conv_desc));
        // The image row is passed back as convertView, so the adapter must clear the left icon
        // itself when it binds a text room, or this would not be null.
        assertNull(((TextView) recycled.findViewById(R.id.tv_conv_desc)).getCompoundDrawables()[0]);
        assertEquals("3", text(recycled, R.id.tv_unread_messages));
    }
}
