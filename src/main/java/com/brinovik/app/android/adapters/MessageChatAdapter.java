/*
 * Binds a list of chat messages to RecyclerView rows, with one layout for the signed-in user's own
 * messages and another for everyone else's. For each row, onBindViewHolder sets the read-status
 * tick, the unread divider and the date header by comparing the row with the one before it. It
 * then picks a text, image, PDF or document presentation and checks the public Pictures directory
 * for local copies to decide between the thumbnail, download button, retry button and spinner.
 * Taps are passed to the FileDownloadClickedListener and long presses to the ItemClickSupport
 * listener. The per-row isDownload flag is shared between the bind logic and the download-button
 * handler.
 */
package com.brinovik.app.android.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.io.Files;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.activities.StartChatActivity;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.network.Preferences;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.custom.WhatsappViewCompat;
import com.brinovik.app.android.utils.views.ItemClickSupport;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Rows use view type 1 when the sender's user id equals the current Parse user's object id, and
 * view type 2 otherwise. The adapter holds the caller's message list directly, so getItemCount and
 * every bind read whatever that list contains at the time.
 */
public class MessageChatAdapter extends RecyclerView.Adapter<MessageChatAdapter.CustomViewHolder> {
    private Context mContext;
    private List<MessageChat> mListMessages;
    /**
     * Receives download, image-click, retry and permission events. The click handlers call it
     * without a null check, so setFileDownloadClickedListener must be called before any media row
     * can be tapped.
     */
    private FileDownloadClickedListener mCallback;
    /**
     * The Parse user at construction time, cast to PUser. Its auto-save setting decides whether a
     * missing media file shows the download button or follows the upload state.
     */
    private PUser user;
    private ItemClickSupport.OnItemLongClickListener longClickListener;
    /**
     * Characters that Uri.encode leaves unescaped, so slashes, colons, query separators and
     * percent signs in stored URLs keep their meaning while spaces and other characters are
     * percent-encoded.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Stores the message list, the context and the long-click listener, and captures the current
     * Parse user. Only these are kept from the arguments.
     */
    public MessageChatAdapter(Context context, List<MessageChat> listMessages, ItemClickSupport.OnItemLongClickListener longClickListener, String criticalGroupUserId) {
        this.mListMessages = listMessages;
        this.mContext = context;
        this.longClickListener = longClickListener;
        this.user = (PUser) ParseUser.getCurrentUser();
    }

    /**
     * Replaces any earlier listener. Handlers created in earlier binds read the field when tapped,
     * so they use the newest listener.
     */
    public void setFileDownloadClickedListener(FileDownloadClickedListener callback) {
        mCallback = callback;
    }


    /**
     * Compares the message's user id with the current user's object id on every call. For example,
     * if that id is "abc" and the message's user id is "abc", the result is 1; any other id gives
     * 2. Positions past the end of the list fall back to 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < mListMessages.size()) {
            if (mListMessages.get(position).getUserId().equals(ParseUser.getCurrentUser().getObjectId()))
                return 1;
            else
                return 2;
        }
        return 1;
    }

    /**
     * Inflates item_chat_message1 for type 1 and item_chat_message2 for type 2, the only values
     * getItemViewType returns. The parent is not passed to inflate, so layout params from the root
     * of the row XML are not applied against the RecyclerView.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message1, null);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message2, null);
                break;
        }

        return new CustomViewHolder(view);
    }

    /**
     * Sets up a row in a fixed order: read status, unread divider, date and hour, sender name,
     * message text with links, avatar, then the media or text presentation, and finally all click
     * and long-click listeners. Every visibility a branch depends on is reset within that branch,
     * because holders are recycled between messages of different kinds.
     */
    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        // Binds past the end of the list leave the holder as it is.
        if (position >= mListMessages.size()) {
            return;
        }

        final MessageChat msg = mListMessages.get(position);
        // The row's download flag: set unless the binding below finds the message downloaded.
        holder.isDownload = true;

        // A missing read count always gives the gray double tick. Otherwise the tick is blue only
        // on an exact string match with the stored value.
        if(msg.getReadCount()!=null)
    {
        // Reads a stored string with a default of "0". For example, a read count of "3" matched
        // against a stored "3" gives the blue tick, while "2" gives gray.
        String participant_count= Preferences.getStringValue(mContext,"","0");
        Log.e("MessageChatAdapter ",msg.getMessage() + " :: " + msg.getSortId() + " :: Read Count " +msg.getReadCount());
        if(msg.getReadCount().equals(participant_count))
        {
            holder.img_read_status.setBackgroundResource(R.drawable.ic_done_all_blue);
        }else
        {
            holder.img_read_status.setBackgroundResource(R.drawable.ic_done_all_gray);
        }
    }else
    {
        holder.img_read_status.setBackgroundResource(R.drawable.ic_done_all_gray);
    }

        // The divider text is reset on every bind. Only its visibility varies per row.
        holder.tv_UnreadMessage.setText("UnreadMessage");
        String msg_unread = String.valueOf(msg.getUnReadMessage());

        // The unread divider appears where the unread value changes from the previous row. For
        // example, previous 0 and current 1 makes it visible, and 1 followed by 1 hides it. The
        // first row shows it only when its value is exactly 1.
        if (position - 1 >= 0) {
            if (mListMessages.size() > 1) {
                if (String.valueOf(mListMessages.get(position - 1).getUnReadMessage()).equals(msg_unread)) {
                    holder.tv_UnreadMessage.setVisibility(View.GONE);
                } else {
                    holder.tv_UnreadMessage.setVisibility(View.VISIBLE);
                }

            }
        } else {
            if (position == 0 && msg.getUnReadMessage() == 1) {

                holder.tv_UnreadMessage.setVisibility(View.VISIBLE);

            } else {
                holder.tv_UnreadMessage.setVisibility(View.GONE);
            }
        }


        // getDate turns the server timestamp into epoch millis, which the Utils formatter turns
        // into a string with the date before the first "_" and the hour text after it. Both parts
        // are read from this one string.
        String parsedTime = Utils.formatChatMessageTimestamp(getDate(msg.getCreatedAt()));
        String date = parsedTime.split("_")[0];
        // The date header is shown only when this row's date part differs from the previous row's,
        // so consecutive messages from the same day share a single header. The first row always
        // shows it.
        if (position - 1 >= 0) {
            if (mListMessages.size() > 1) {
                String preParsedTime = Utils.formatChatMessageTimestamp(getDate(mListMessages.get(position - 1).getCreatedAt()));
                String preDate = preParsedTime.split("_")[0];
                if (preDate.equals(date))
                    holder.tv_date.setVisibility(View.GONE);
                else
                    holder.tv_date.setVisibility(View.VISIBLE);

            }
        } else {

            holder.tv_date.setVisibility(View.VISIBLE);

        }
        holder.tv_date.setText(date);
        holder.tv_Hour.setText(parsedTime.split("_")[1]);

        // Only other users' rows show a sender name. String.valueOf turns a null nickname into the
        // text "null" rather than failing.
        if (getItemViewType(position) == 2) {
            holder.tv_Username.setText(String.valueOf(msg.getNickname()));
        }

        // Formatting flags in the raw text are converted into a styled CharSequence before
        // display. A null message leaves the text view unchanged.
        if (msg.getMessage() != null) {
            CharSequence formattedText = WhatsappViewCompat.extractFlagsForTextView(msg.getMessage());

            holder.tv_Message.setText(formattedText);
        }

        //To Highlight Url in Chat
        holder.tv_Message.setLinkTextColor(Color.parseColor("#0000EE"));
        holder.tv_Message.setHighlightColor(Color.parseColor("#00000000"));
        Linkify.addLinks(holder.tv_Message, Linkify.WEB_URLS);

        //To Remove underline from links
        Utils.stripUnderlines(holder.tv_Message);

        // The avatar URL is the Parse files base joined directly to the stored image name. Glide
        // caches both source and result on disk, decodes at 60x60, and applies centre crop before
        // rounding the corners with radius 15, showing the placeholder while loading.
        final String senderImageUrl = Constants.PARSE_FILES_URL + msg.getUserImage();
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop();
        Glide.with(mContext)
                .load(Uri.parse(senderImageUrl))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .apply(RequestOptions.overrideOf(60, 60))
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation(15, 0))))
                .apply(RequestOptions.placeholderOf(R.drawable.ic_profile_placeholder))
                .into(holder.ic_Sender);


        // Message type "1" carries a file whose kind is chosen from getMimeType. Every other type
        // is treated as plain text by the final else branch.
        if (msg.getMessageType().equals("1")) {

            // For images, the text, file box, download and retry views are hidden first so that a
            // recycled holder does not keep state from an earlier row.
            if (checkImageExtension(msg.getMimeType())) {

                holder.tv_Message.setVisibility(View.GONE);
                holder.progressWheel.setVisibility(View.GONE);
                holder.lay_file.setVisibility(View.GONE);
                holder.img_download.setVisibility(View.GONE);
                holder.img_retry.setVisibility(View.GONE);
                holder.img_Message.setVisibility(View.VISIBLE);

                // Both the thumbnail key and the message URL are percent-encoded with the allowed
                // characters. Only url is later passed to Picasso; messageUrl serves just for the
                // empty check.
                String url = Uri.encode(msg.getThumbnailKey(), ALLOWED_URI_CHARS);
                String messageUrl = Uri.encode(msg.getMessage(), ALLOWED_URI_CHARS);


                // An empty message URL means the image has no remote address yet. Its only source
                // is a copy in the group's .Sent folder, matched by the last name segment of the
                // local path.
                if (messageUrl == null || messageUrl.equals("")) {
                    holder.img_download.setVisibility(View.GONE);
                    File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/" + new File(msg.getLocalPath()).getName();
                    File fileTest = new File(path);
                    if (fileTest.exists()) {
                        Glide
                                .with(mContext)
                                .load(new File(fileTest.getAbsolutePath()))
                                .apply(RequestOptions.overrideOf(350, 350))
                                .into(holder.img_Message);
                        // The spinner is shown first and then adjusted. With no chat id and
                        // uploading, it stays; with a chat id and not uploading, it is hidden. The
                        // other two combinations keep it visible.
                        holder.progressWheel.setVisibility(View.VISIBLE);
                        if (msg.getChatId() == null) {
                            if (msg.isUpload() == true) {
                                holder.img_download.setVisibility(View.GONE);
                                holder.img_retry.setVisibility(View.GONE);
                                holder.progressWheel.setVisibility(View.VISIBLE);

                            }
                        }
                        if (msg.getChatId() != null) {
                            if (msg.isUpload() == false) {
                                holder.progressWheel.setVisibility(View.GONE);
                                holder.img_download.setVisibility(View.GONE);
                                holder.img_retry.setVisibility(View.GONE);
                            }
                        }


                    } else {
                        holder.progressWheel.setVisibility(View.GONE);
                    }
                } else {
                    // The message has a URL, so the branch splits on whether the current user sent
                    // it. The user ids are compared ignoring case here, unlike in getItemViewType.
                    File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (msg.getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                        holder.progressWheel.setVisibility(View.GONE);
                        // The sender's own copy is looked up first in .Sent and then in the group
                        // folder, both by the last segment of the message URL. Only when both are
                        // missing does the row fall back to the remote thumbnail.
                        String sentPath = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/" + new File(msg.getMessage()).getName();
                        File fileSent = new File(sentPath);
                        if (fileSent.exists()) {
                            holder.img_download.setVisibility(View.GONE);
                            Glide.with(mContext).load(new File(fileSent.getAbsolutePath())).apply(RequestOptions.overrideOf(350, 350)).into(holder.img_Message);
                        } else {
                            String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/" + new File(msg.getMessage()).getName();
                            File fileTest = new File(path);
                            if (fileTest.exists()) {
                                holder.progressWheel.setVisibility(View.GONE);
                                Glide.with(mContext).load(new File(fileTest.getAbsolutePath())).apply(RequestOptions.overrideOf(350, 350)).into(holder.img_Message);
                            } else {
                                loadThumbnail(url, holder);

                                // With auto-save on and write permission granted, an uploading
                                // message shows the spinner and any other shows the download
                                // button. Without either condition, the download button is always
                                // shown.
                                if (user.getAutoSavePhotos()) {
                                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        if (msg.isUpload() == true) {
                                            holder.img_download.setVisibility(View.GONE);
                                            holder.progressWheel.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.progressWheel.setVisibility(View.GONE);
                                            holder.img_download.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        holder.progressWheel.setVisibility(View.GONE);
                                        holder.img_download.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    holder.img_download.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        // For received images, a saved file in the group folder is loaded directly
                        // only when the message's download flag is set. Otherwise loadImage
                        // fetches the encoded thumbnail URL at 350x350.
                        String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/" + new File(msg.getMessage()).getName();
                        File file = new File(path);
                        if (file.exists()) {
                            holder.progressWheel.setVisibility(View.GONE);
                            if (msg.isDownload()) {
                                Glide
                                        .with(mContext)
                                        .load(new File(file.getAbsolutePath()))
                                        .apply(RequestOptions.overrideOf(350, 350))
                                        .into(holder.img_Message);
                            } else {
                                loadImage(url, holder);
                            }
                        } else {
                            // The remote thumbnail is requested before the controls are set, so
                            // the image appears while the buttons reflect download state.
                            loadThumbnail(url, holder);

                            // A message marked as downloaded hides both buttons and clears the
                            // holder flag, so a tap would reset the icon rather than download
                            // again. The null click listener is replaced later in this bind by the
                            // download handler.
                            if (msg.isDownload()) {
                                holder.img_download.setImageResource(R.drawable.check);
                                holder.img_download.setVisibility(View.GONE);
                                holder.img_retry.setVisibility(View.GONE);
                                holder.img_download.setOnClickListener(null);
                                holder.isDownload = false;
                            } else {
                                holder.img_download.setVisibility(View.VISIBLE);
                                holder.img_retry.setVisibility(View.GONE);
                                holder.img_download.setImageResource(R.drawable.dicon);
                                holder.isDownload = true;
                            }
                            // This block runs after the flag block and sets the download button's
                            // visibility again. For example, a downloaded message hidden above
                            // becomes visible again when auto-save is off.
                            if (user.getAutoSavePhotos()) {
                                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    if (msg.isUpload() == true) {
                                        holder.img_download.setVisibility(View.GONE);
                                        holder.progressWheel.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.progressWheel.setVisibility(View.GONE);
                                        holder.img_download.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    holder.img_download.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.progressWheel.setVisibility(View.GONE);
                                holder.img_download.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            } else { // pdf, doc, text etc

                // Non-image files use the raw thumbnail key and message URL without encoding. The
                // file box is shown and the per-type code below picks the icon and preview.
                String image_url = msg.getThumbnailKey();
                String messageUrl = msg.getMessage();
                holder.tv_Message.setVisibility(View.GONE);
                holder.progressWheel.setVisibility(View.GONE);
                holder.img_download.setVisibility(View.GONE);
                holder.img_retry.setVisibility(View.GONE);
                holder.lay_file.setVisibility(View.VISIBLE);

                if (checkPdfExtension(msg.getMimeType())) {
                    holder.img_Message.setVisibility(View.VISIBLE);
                    holder.fileType.setImageResource(R.drawable.ipdf);


                    // A PDF with no URL yet is shown only if its thumbnail exists in .Sent. The
                    // preview is then read from a separate file whose name is "64*64" plus the
                    // local file's base name plus ".jpg". For example, a local path ending in
                    // report.pdf loads ".Sent/64*64report.jpg" and displays the name "report.pdf".
                    if (messageUrl == null || messageUrl.equals("")) {
                        holder.img_download.setVisibility(View.GONE);
                        File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                        String sentThumbPath = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/" + new File(msg.getThumbnailKey()).getName();
                        File fileThumbSent = new File(sentThumbPath);
                        if (fileThumbSent.exists()) {
                            // Preview image stored next to the sent PDF
                            String previewPath = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/64*64" + Files.getNameWithoutExtension(msg.getLocalPath()) + ".jpg";
                            File filePreview = new File(previewPath);
                            Glide
                                    .with(mContext)
                                    .load(new File(filePreview.getAbsolutePath()))
                                    .apply(RequestOptions.overrideOf(350, 350))
                                    .into(holder.img_Message);
                            holder.fileName.setText(Files.getNameWithoutExtension(msg.getLocalPath()) + "." + Files.getFileExtension(msg.getLocalPath()));
                            holder.progressWheel.setVisibility(View.VISIBLE);

                            // As for images and documents, the spinner stays while uploading with
                            // no chat id yet, and retry shows once a chat id exists and the
                            // message is not uploading.
                            if (msg.getChatId() == null) {
                                if (msg.isUpload() == true) {
                                    holder.progressWheel.setVisibility(View.VISIBLE);
                                    holder.img_download.setVisibility(View.GONE);
                                    holder.img_retry.setVisibility(View.GONE);
                                }
                            }
                            if (msg.getChatId() != null) {
                                if (msg.isUpload() == false) {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    holder.img_download.setVisibility(View.GONE);
                                    holder.img_retry.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Without a sent thumbnail, the PDF row keeps only its icon and file
                            // box, with no spinner.
                            holder.progressWheel.setVisibility(View.GONE);
                        }
                    } else {
                        // The displayed name is the last segment of the message URL.
                        holder.fileName.setText(new File(msg.getMessage()).getName());
                        File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // For the sender's own PDF, a thumbnail in .Sent is loaded with Glide.
                        // Otherwise a local file in the group folder, or no file at all, both lead
                        // to the remote thumbnail, with the download controls following the same
                        // auto-save and permission rules as images.
                        if (msg.getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                            holder.progressWheel.setVisibility(View.GONE);
                            String sentPath = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/" + new File(msg.getThumbnailKey()).getName();

                            File fileSent = new File(sentPath);
                            if (fileSent.exists()) {
                                holder.img_download.setVisibility(View.GONE);
                                Glide.with(mContext).load(new File(fileSent.getAbsolutePath())).apply(RequestOptions.overrideOf(350, 350)).into(holder.img_Message);
                            } else {
                                String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/" + new File(msg.getMessage()).getName();
                                File fileTest = new File(path);
                                if (fileTest.exists()) {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    loadThumbnail(image_url, holder);
                                } else {
                                    loadThumbnail(image_url, holder);
                                    if (user.getAutoSavePhotos()) {
                                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            if (msg.isUpload() == true) {
                                                holder.img_download.setVisibility(View.GONE);
                                                holder.progressWheel.setVisibility(View.VISIBLE);
                                            } else {
                                                holder.progressWheel.setVisibility(View.GONE);
                                                holder.img_download.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            holder.progressWheel.setVisibility(View.GONE);
                                            holder.img_download.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        holder.progressWheel.setVisibility(View.GONE);
                                        holder.img_download.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else {
                            // For a received PDF, a saved file in the group folder only hides the
                            // spinner and still shows the remote thumbnail. A missing file adds
                            // the download flag handling and the auto-save override, in the same
                            // order as for images.
                            String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/" + new File(msg.getMessage()).getName();
                            File file = new File(path);
                            if (file.exists()) {
                                holder.progressWheel.setVisibility(View.GONE);
                                loadThumbnail(image_url, holder);
                            } else {
                                loadThumbnail(image_url, holder);
                                // Made visible here but decided again by the flag block and then
                                // by the auto-save block below, so the auto-save block has the
                                // final say.
                                holder.img_download.setVisibility(View.VISIBLE);

                                if (msg.isDownload()) {
                                    holder.img_download.setImageResource(R.drawable.check);
                                    holder.img_download.setVisibility(View.GONE);
                                    holder.img_retry.setVisibility(View.GONE);
                                    holder.img_download.setOnClickListener(null);
                                    holder.isDownload = false;
                                } else {
                                    holder.img_download.setVisibility(View.VISIBLE);
                                    holder.img_retry.setVisibility(View.GONE);
                                    holder.img_download.setImageResource(R.drawable.dicon);
                                    holder.isDownload = true;
                                }
                                if (user.getAutoSavePhotos()) {
                                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        if (msg.isUpload() == true) {
                                            holder.img_download.setVisibility(View.GONE);
                                            holder.progressWheel.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.progressWheel.setVisibility(View.GONE);
                                            holder.img_download.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        holder.progressWheel.setVisibility(View.GONE);
                                        holder.img_download.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    holder.img_download.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else if (checkDocExtension(msg.getMimeType())) {

                    // Documents show a fixed thumbnail instead of a downloaded one
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.doc_thumb);
                    holder.img_Message.setImageDrawable(drawable);
                    holder.img_Message.setVisibility(View.VISIBLE);

                    holder.lay_file.setVisibility(View.VISIBLE);

                    if (checkDocExtension(msg.getMimeType())) {
                        holder.fileType.setImageResource(R.drawable.idoc);
                    }


                    // A document with no URL yet looks for its thumbnail name in .Sent. When
                    // found, the file name comes from the local path, and the spinner and retry
                    // button follow the chat id and upload state as for PDFs.
                    if (messageUrl == null || messageUrl.equals("")) {
                        holder.img_download.setVisibility(View.GONE);
                        File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/" + new File(msg.getThumbnailKey()).getName();
                        File fileTest = new File(path);
                        if (fileTest.exists()) {
                            holder.fileName.setText(Files.getNameWithoutExtension(msg.getLocalPath()) + "." + Files.getFileExtension(msg.getLocalPath()));
                            holder.progressWheel.setVisibility(View.VISIBLE);

                            if (msg.getChatId() == null) {
                                if (msg.isUpload() == true) {
                                    holder.img_download.setVisibility(View.GONE);
                                    holder.img_retry.setVisibility(View.GONE);
                                    holder.progressWheel.setVisibility(View.VISIBLE);

                                }
                            }
                            if (msg.getChatId() != null) {
                                if (msg.isUpload() == false) {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    holder.img_download.setVisibility(View.GONE);
                                    holder.img_retry.setVisibility(View.VISIBLE);
                                }
                            }


                        } else {
                            holder.progressWheel.setVisibility(View.GONE);
                        }

                    } else {
                        // Documents never load a remote or local preview. The checks below only
                        // choose between spinner, download button and no control.
                        holder.fileName.setText(new File(msg.getMessage()).getName());
                        File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (msg.getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                            holder.progressWheel.setVisibility(View.GONE);
                            // Here the .Sent lookup uses the message URL's name, whereas the
                            // no-URL branch above uses the thumbnail key's name.
                            String sentPath = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/.Sent/" + new File(msg.getMessage()).getName();

                            File fileSent = new File(sentPath);
                            if (fileSent.exists()) {
                                holder.img_download.setVisibility(View.GONE);
                            } else {
                                String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/" + new File(msg.getMessage()).getName();
                                File fileTest = new File(path);
                                if (fileTest.exists()) {
                                    holder.progressWheel.setVisibility(View.GONE);
                                } else {
                                    if (user.getAutoSavePhotos()) {
                                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            if (msg.isUpload() == true) {
                                                holder.img_download.setVisibility(View.GONE);
                                                holder.progressWheel.setVisibility(View.VISIBLE);
                                            } else {
                                                holder.progressWheel.setVisibility(View.GONE);
                                                holder.img_download.setVisibility(View.VISIBLE);
                                            }

                                        } else {
                                            holder.progressWheel.setVisibility(View.GONE);
                                            holder.img_download.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        holder.progressWheel.setVisibility(View.GONE);
                                        holder.img_download.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else {
                            // For a received document, an existing saved file only hides the
                            // spinner. A missing one applies the same flag handling and auto-save
                            // override as received images and PDFs.
                            String path = externalPublicDir.getAbsolutePath() + "/Brinovik/." + msg.getGroupId() + "/" + new File(msg.getMessage()).getName();
                            File file = new File(path);
                            if (file.exists()) {
                                holder.progressWheel.setVisibility(View.GONE);
                            } else {
                                holder.img_download.setVisibility(View.VISIBLE);
                                if (msg.isDownload()) {
                                    holder.img_download.setImageResource(R.drawable.check);
                                    holder.img_download.setVisibility(View.GONE);
                                    holder.img_retry.setVisibility(View.GONE);
                                    holder.img_download.setOnClickListener(null);
                                    holder.isDownload = false;
                                } else {
                                    holder.img_download.setVisibility(View.VISIBLE);
                                    holder.img_retry.setVisibility(View.GONE);
                                    holder.img_download.setImageResource(R.drawable.dicon);
                                    holder.isDownload = true;
                                }
                                if (user.getAutoSavePhotos()) {
                                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        if (msg.isUpload() == true) {
                                            holder.img_download.setVisibility(View.GONE);
                                            holder.progressWheel.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.progressWheel.setVisibility(View.GONE);
                                            holder.img_download.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        holder.progressWheel.setVisibility(View.GONE);
                                        holder.img_download.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    holder.progressWheel.setVisibility(View.GONE);
                                    holder.img_download.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Text rows hide every media control, because a recycled holder may last have shown a
            // file.
            holder.img_Message.setVisibility(View.GONE);
            holder.img_download.setVisibility(View.GONE);
            holder.img_retry.setVisibility(View.GONE);
            holder.progressWheel.setVisibility(View.GONE);
            holder.lay_file.setVisibility(View.GONE);
            holder.tv_Message.setVisibility(View.VISIBLE);

        }

        // Image taps reach ItemClicked only when the message, group id and user id are all
        // non-null; otherwise the tap does nothing. The message is read from the list at the
        // position captured in this bind.
        holder.img_Message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msg.getMessage() == null || msg.getGroupId() == null || msg.getUserId() == null) {

                } else {
                    mCallback.ItemClicked(mListMessages.get(position));
                }
            }
        });
        // File-box taps are consumed and do nothing, so they do not reach the row's parent click
        // handler.
        holder.lay_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Without write permission, a tap only asks the listener to request permission. With
        // permission, the holder flag toggles: when set, it hides the button, shows the spinner,
        // clears the flag and calls DownloadClicked; when clear, it restores the download icon,
        // hides the spinner and sets the flag without calling back.
        holder.img_download.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (holder.isDownload) {
                        holder.img_download.setVisibility(View.GONE);
                        holder.progressWheel.setVisibility(View.VISIBLE);
                        holder.isDownload = false;
                        mCallback.DownloadClicked(mListMessages.get(position));
                    } else {
                        holder.img_download.setImageResource(R.drawable.dicon);
                        holder.progressWheel.setVisibility(View.GONE);
                        holder.isDownload = true;
                    }
                } else {
                    mCallback.PermissionRequest();

                }

            }
        });

        // Retry acts only when there is a connection and the message is not uploading. It hides
        // both buttons, calls RetryClicked and then shows the spinner. With no connection, a toast
        // is shown and nothing else changes.
        holder.img_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseActivity.isConnection(mContext)) {
                    if (msg.isUpload() == false) {
                        holder.img_retry.setVisibility(View.GONE);
                        holder.img_download.setVisibility(View.GONE);
                        mCallback.RetryClicked(mListMessages.get(position));
                        holder.progressWheel.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Tapping the row body or the cell closes the keyboard. The context must be a
        // StartChatActivity, or the cast throws.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StartChatActivity) mContext).closeKeyboard(v);
            }
        });

        holder.cellParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StartChatActivity) mContext).closeKeyboard(v);
            }
        });
        // One listener is shared by the four areas of the row. It passes a null RecyclerView and
        // the bind-time position, and returns true so the long press is consumed and no click
        // follows it.
        View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onItemLongClicked(null, position, v);
                return true;
            }
        };

        holder.content.setOnLongClickListener(rowLongClickListener);
        holder.cellParent.setOnLongClickListener(rowLongClickListener);
        holder.img_Message.setOnLongClickListener(rowLongClickListener);
        holder.lay_file.setOnLongClickListener(rowLongClickListener);
    }


    /**
     * Compares a bare extension such as "pdf", ignoring case, rather than a full MIME type string.
     */
    private boolean checkPdfExtension(String mimeType) {
        if (mimeType.equalsIgnoreCase("pdf") || mimeType.equalsIgnoreCase("PDF"))
            return true;
        else
            return false;
    }

    /**
     * Matches "doc" or "docx" in any case. Other extensions fall through every file branch and
     * show only the file box.
     */
    private boolean checkDocExtension(String mimeType) {
        if (mimeType.equalsIgnoreCase("docx") || mimeType.equalsIgnoreCase("DOCX") || mimeType.equalsIgnoreCase("doc") || mimeType.equalsIgnoreCase("DOC"))
            return true;
        else
            return false;
    }

    /**
     * Matches jpg, jpeg and png in any case. Other image extensions such as gif go to the file
     * branch instead.
     */
    private boolean checkImageExtension(String mimeType) {
        if (mimeType.equalsIgnoreCase("jpg") || mimeType.equalsIgnoreCase("JPG") ||
                mimeType.equalsIgnoreCase("jpeg") || mimeType.equalsIgnoreCase("JPEG") ||
                mimeType.equalsIgnoreCase("png") || mimeType.equalsIgnoreCase("PNG")
                )
            return true;
        else
            return false;
    }

    /**
     * Loads the thumbnail with Picasso, resized to 756x756. Success only logs and leaves the
     * spinner as the caller set it; failure hides the spinner.
     */
    private void loadThumbnail(final String urlThumb, final CustomViewHolder holder) {
        Picasso.with(mContext)
                .load(urlThumb)
                .resize(756, 756)
                .into(holder.img_Message, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e("Image Loading ", "Success " + urlThumb);
                    }

                    @Override
                    public void onError() {
                        holder.progressWheel.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Loads the URL at 350x350 and hides the spinner whether the load succeeds or fails.
     */
    private void loadImage(final String url, final CustomViewHolder holder) {
        Picasso.with(mContext)
                .load(url)
                .resize(350, 350)
                .into(holder.img_Message, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressWheel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder.progressWheel.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Parses the timestamp as UTC with a literal trailing Z, so input must match the pattern
     * exactly, including three fraction digits. It then formats and parses the value again in the
     * device zone. That round trip uses the same zone in both directions, so the instant and the
     * returned millis stay those of the UTC input.
     */
    private long getDate(String time) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date value = null;
        try {
            value = sdf.parse(time);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String dt = dateFormatter.format(value);

        try {
            value = dateFormatter.parse(dt);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(value);

        return cal.getTimeInMillis();
    }

    /**
     * Counts every element of the shared list, including rows the bind guard would skip.
     */
    @Override
    public int getItemCount() {
        return mListMessages.size();
    }

    /**
     * Looks up each child view once by id so binds do not search the view tree again. Both row
     * layouts are inflated into this one holder type, so an id missing from a layout leaves its
     * field null. tv_Username is used only for other users' rows.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_UnreadMessage;
        public TextView tv_date;
        public TextView tv_Message;
        public ImageView img_Message;
        public ImageView ic_Sender;
        public TextView tv_Username;
        /**
         * Looked up but never read by the adapter.
         */
        public LinearLayout contentWithBG;
        public LinearLayout content;
        public TextView tv_Hour;
        public ImageView img_read_status;
        /**
         * Package-private, unlike the other views, but used the same way for the close-keyboard
         * click and the long press.
         */
        RelativeLayout cellParent;
        public ImageView img_download, img_retry;
        public ProgressBar progressWheel;
        public LinearLayout lay_file;
        public TextView fileName;
        public ImageView fileType;
        /**
         * One flag per row, for the message it shows. Every bind that reaches a download state and
         * every download tap on this row writes it.
         */
        boolean isDownload;

        /**
         * Each findViewById result is stored once. The ids for the file name and file type are
         * used exactly as spelled in the layouts.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.tv_UnreadMessage = view.findViewById(R.id.tv_UnreadMessage);
            this.tv_date = view.findViewById(R.id.tv_Message_date);
            this.tv_Hour = view.findViewById(R.id.tv_message_hour);
            this.tv_Username = view.findViewById(R.id.tv_user_name);
            this.tv_Message = view.findViewById(R.id.tv_Message);
            this.img_Message = view.findViewById(R.id.img_Message);
            this.img_download = view.findViewById(R.id.img_download);
            this.img_retry = view.findViewById(R.id.img_retry);

            this.ic_Sender = view.findViewById(R.id.ic_sender);
            this.contentWithBG = view.findViewById(R.id.contentWithBackground);
            this.content = view.findViewById(R.id.lay_content);
            this.cellParent = view.findViewById(R.id.lay_chat_cell);
            this.progressWheel = view.findViewById(R.id.wheelProgress);
            this.lay_file = view.findViewById(R.id.lay_file);
            this.fileName = view.findViewById(R.id.fie_name);
            this.fileType = view.findViewById(R.id.fie_type);

            this.img_read_status = view.findViewById(R.id.img_read_status);
        }
    }

    /**
     * Implemented by the chat screen and called from the row handlers: DownloadClicked from the
     * download button when permission is granted and the flag is set, ItemClicked from image taps,
     * RetryClicked from retry, and PermissionRequest when write permission is missing.
     */
    public interface FileDownloadClickedListener {

        void DownloadClicked(MessageChat message);

        void ItemClicked(MessageChat message);

        void RetryClicked(MessageChat message);

        void PermissionRequest();
    }
}
