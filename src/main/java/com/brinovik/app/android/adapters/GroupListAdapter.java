/*
 * Binds group chat rows: a title with a creator mark, a last message preview chosen by message
 * type, a timestamp, an unread badge and a group icon. Icons come from a local Pictures/Brinovik
 * cache when the file exists. Otherwise Picasso downloads them, shows them, and a background
 * thread saves a JPEG copy so later binds read it from disk. getDate turns server UTC timestamps
 * into epoch milliseconds for Utils to format. openChatRoom notifies the listener, records the
 * room in Constants and starts StartChatActivity with the row's GroupDetail.
 */
package com.brinovik.app.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brinovik.app.android.R;
import com.brinovik.app.android.activities.StartChatActivity;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.custom.WhatsappViewCompat;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class GroupListAdapter extends BaseAdapter {
    private static final String TAG = GroupListAdapter.class.getSimpleName();
    Context mContext;
    /**
     * Kept as passed and not copied, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    List<GroupDetail> mgroup;
    private OnKickListener listener;
    int flag_tras = 0;

    public GroupListAdapter(Context mContext, List<GroupDetail> group, OnKickListener listener) {
        this.mContext = mContext;
        this.mgroup = group;
        this.listener = listener;
    }

    /**
     * The host gets onSelect(true) from openChatRoom just before a chat activity starts.
     */
    public interface OnKickListener {
        void onKick(int pos);

        void onSelect(Boolean Flag);
    }

    @Override
    public int getItemViewType(int position) {
        // position % 1 is 0 for every position, which matches the single type from
        // getViewTypeCount.
        return position % 1;
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return mgroup.size();
    }

    @Override
    public GroupDetail getItem(int position) {
        return mgroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    float posX;
    float posXMove;
    float posXUp;

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            view = mInflater.inflate(R.layout.item_list_room, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every field below is set, or cleared, on each bind because the row may have shown
        // another group before.
        final GroupDetail detail = mgroup.get(position);

        holder.tvTitle.setText(detail.getTitle());

        Drawable img = null;

        // getCreator must not be null, since equals is called on it. The creator mark appears at
        // the end of the title only when the creator id equals the user id.
        if (detail.getCreator().equals(detail.getUser_id()))
            img = mContext.getResources().getDrawable(R.drawable.ic_createur);
        if (detail.getCreator().equals(detail.getUser_id()))
            holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        else
            holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // "0" marks a text message and "1" marks a media message whose preview depends on its mime
        // extension.
        if (detail.getMessageType() != null && detail.getMessageType().equals("0")) {
            String subject = detail.getLastMessage();
            if (subject != null && !subject.equalsIgnoreCase("")) {
                CharSequence text = WhatsappViewCompat.extractFlagsForTextView(detail.getLastMessage());
                holder.tvHistory.setText(text);
                // The padding and drawables are reset because a recycled row may still carry the
                // camera icon from an image preview.
                holder.tvHistory.setCompoundDrawablePadding(0);
                holder.tvHistory.setCompoundDrawables(null, null, null, null);
            } else {
                holder.tvHistory.setText("");
                holder.tvHistory.setCompoundDrawablePadding(0);
                holder.tvHistory.setCompoundDrawables(null, null, null, null);
            }
        } else if (detail.getMessageType() != null && detail.getMessageType().equals("1")) {
            String mime = detail.getMimeType();
            if (mime != null && !mime.equalsIgnoreCase("")) {
                if (mime.equalsIgnoreCase("jpg") || mime.equalsIgnoreCase("png") || mime.equalsIgnoreCase("jpeg")) {
                    Drawable cameravector = mContext.getResources().getDrawable(android.R.drawable.ic_menu_camera);
                    // setCompoundDrawables uses the drawable's own bounds, unlike the
                    // WithIntrinsicBounds variant, so the icon is sized to 35 by 35 pixels here.
                    cameravector.setBounds(0, 0, 35, 35);
                    holder.tvHistory.setText("[Image]");
                    holder.tvHistory.setCompoundDrawablePadding(7);
                    holder.tvHistory.setCompoundDrawables(cameravector, null, null, null);
                } else if (mime.equalsIgnoreCase("pdf") || mime.equalsIgnoreCase("doc") || mime.equalsIgnoreCase("docx") || mime.equalsIgnoreCase("txt")) {
                    holder.tvHistory.setText("[ Document ]");
                    holder.tvHistory.setCompoundDrawablePadding(0);
                    holder.tvHistory.setCompoundDrawables(null, null, null, null);
                }
            } else {
                holder.tvHistory.setText("");
                holder.tvHistory.setCompoundDrawablePadding(0);
                holder.tvHistory.setCompoundDrawables(null, null, null, null);
            }
        }
        // The time is cleared when msgDate is null. When there is no last message, the creation
        // time is shown instead.
        if (detail.getMsgDate() != null) {

            // Dates go through getDate, which expects the UTC pattern it parses.
            if (detail.getLastMessage() != null)
                holder.tvMessageTime.setText(Utils.formatListMessageTimestamp(getDate(detail.getMsgDate())));
            else if (detail.getCreatedAt() != null) {
                holder.tvMessageTime.setText(Utils.formatListMessageTimestamp(getDate(detail.getCreatedAt())));
            } else {
                holder.tvMessageTime.setText("");
            }
        } else {
            holder.tvMessageTime.setText("");
        }

        // getUnreadMsg must be a decimal integer string, because parseInt throws on null or other
        // text. A count of 0 or less hides the badge.
        final int itemUnreadCount = Integer.parseInt(detail.getUnreadMsg());
        if (itemUnreadCount > 0) {
            holder.tvUnreadMessages.setVisibility(View.VISIBLE);
            holder.tvUnreadMessages.setText(String.valueOf(itemUnreadCount));
        } else {

            holder.tvUnreadMessages.setVisibility(View.GONE);
        }
        String grupImageStr = detail.getGroupImage();
        // The icon the row shows now, so a late download for a recycled row is not put into it.
        holder.icConv.setTag(grupImageStr);
        if (grupImageStr != null && !grupImageStr.isEmpty()) {
            // The cache name is the last path segment of the icon URL, so "x/y/icon.jpg" is cached
            // as Pictures/Brinovik/icon.jpg. Two groups with the same file name share one cache
            // file.
            String imagepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/" + new File(grupImageStr).getName();
            // When the cached file exists, the network is skipped. The same placeholder, rounding
            // and 160 by 160 size are used as for a download, so both paths look alike.
            if (new File(imagepath).exists()) {
                Picasso.with(mContext)
                        .load(new File(imagepath))
                        .placeholder(R.drawable.group_holder)
                        .transform(new RoundedCornersTransformation(15, 0))
                        .resize(160, 160)
                        .into(holder.icConv);

            } else {

                // Saves the downloaded icon to external storage and shows it
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                        // The file is written off the main thread, while the bitmap is shown at
                        // once on the calling thread if the row still shows this group's icon.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The path is built again inside the thread, and the file is
                                // checked again, because another bind for the same icon may have
                                // saved it in the meantime.
                                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                String check_path_exist = f.getAbsolutePath() + "/Brinovik/" + new File(grupImageStr).getName();
                                if (!new File(check_path_exist).exists()) {
                                    // When the directory is not writable, nothing is saved, and
                                    // later binds download the icon again.
                                    if (f.canWrite()) {
                                        File folder = new File(f.getAbsolutePath() + "/Brinovik");
                                        folder.mkdirs();
                                        File file = new File(folder, new File(grupImageStr).getName());
                                        try {
                                            file.createNewFile();
                                            FileOutputStream ostream = new FileOutputStream(file);
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            // The icon is always stored as a JPEG at quality 100,
                                            // whatever extension the URL's file name has.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            ostream.write(stream.toByteArray());
                                            ostream.flush();
                                            ostream.close();
                                            Log.e("Database", "Save File to storage ");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // A partial file would be taken as the icon for good.
                                            file.delete();
                                        }
                                    } else {
                                        Log.e("Database", "Not Saving  File to storage ");
                                    }
                                }
                            }
                        }).start();
                        if (grupImageStr.equals(holder.icConv.getTag())) {
                            holder.icConv.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };


                // This request only feeds the target that saves the file. The request below binds
                // the same URL directly to the row's view.
                Picasso.with(mContext)
                        .load(Uri.parse(grupImageStr))
                        .placeholder(R.drawable.group_holder)
                        .transform(new RoundedCornersTransformation(15, 0))
                        .resize(160, 160)
                        .into(target);

                Picasso.with(mContext)
                        .load(Uri.parse(grupImageStr))
                        .placeholder(R.drawable.group_holder)
                        .transform(new RoundedCornersTransformation(15, 0))
                        .resize(160, 160)
                        .into(holder.icConv);
            }

        } else {

            // When there is no icon URL, the placeholder drawable is loaded through Picasso with
            // the same rounding, so it matches the downloaded icons.
            Picasso.with(mContext)
                    .load(R.drawable.group_holder)
                    .placeholder(R.drawable.group_holder)
                    .transform(new RoundedCornersTransformation(15, 0))
                    .resize(160, 160)
                    .into(holder.icConv);
        }

        return view;
    }

    /**
     * The views are looked up once per inflated row and kept in the row's tag, so recycled rows
     * skip findViewById.
     */
    public class ViewHolder {
        public TextView tvTitle;
        public TextView tvHistory;
        public SimpleDraweeView icConv;
        public RelativeLayout parentLayout;
        public ImageView icLeave;
        public TextView tvMessageTime;
        public TextView tvUnreadMessages;

        public ViewHolder(View view) {
            tvTitle = view.findViewById(R.id.tv_conv_title);
            tvHistory = view.findViewById(R.id.tv_conv_desc);
            icConv = view.findViewById(R.id.img_conv_image);
            parentLayout = view.findViewById(R.id.lay_room_info_parent);
            icLeave = view.findViewById(R.id.ic_left_conversation);
            tvMessageTime = view.findViewById(R.id.tv_last_message);
            tvUnreadMessages = view.findViewById(R.id.tv_unread_messages);
        }
    }


    /**
     * The input must match the pattern below, or parse fails. A failed parse leaves datetime null
     * for the steps that follow.
     */
    public long getDate(String dateStr) {

        // The 'Z' is a quoted literal, so the zone comes from setTimeZone(UTC) and not from the
        // string.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date datetime = null;
        try {
            datetime = inputFormat.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Formatting and then parsing with the same default zone gives back the same instant, so
        // the millis returned equal those of the UTC parse.
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        outputFormat.setTimeZone(TimeZone.getDefault());
        String localString = outputFormat.format(datetime);
        try {
            datetime = outputFormat.parse(localString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(datetime);
        return calendar.getTimeInMillis();
    }

    /**
     * Constants.CURRENT_GROUP is global state set before the activity starts. The GroupDetail
     * extra must be Serializable or Parcelable for putExtra to accept it.
     */
    private void openChatRoom(String Room_ID, String GROUP_CODE, int pos) {
        if (listener != null) listener.onSelect(true);

        Constants.CURRENT_GROUP = Room_ID;
        if (mgroup.size() > 0) {
            try {
                Intent startChatIntent = new Intent(mContext, StartChatActivity.class);
                startChatIntent.putExtra("room_id", Room_ID);
                startChatIntent.putExtra("GROUP_CODE", GROUP_CODE);
                // "SelectPos" is sent as the string "-1", not as an int.
                startChatIntent.putExtra("SelectPos", "-1");
                startChatIntent.putExtra("GroupDetails", mgroup.get(pos));
                mContext.startActivity(startChatIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
