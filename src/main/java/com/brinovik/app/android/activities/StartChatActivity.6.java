package com.brinovik.app.android.activities;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kbeanie.multipicker.utils.FileUtils;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.views.ItemClickSupport;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class StartChatActivity extends BaseActivity
        implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener,
        ConnectivityReceiver.OnNetworkAvailableListener {

    private ProgressDialog dialog;
    private DatabaseHelper dataSource;
    private RecyclerView recyclerViewChat;
    private static boolean isItemclicked = false;
    private PUser user;
    private String groupID, codeValid, countMember, groupOwner;
    private GroupDetail chatHeader;
    private ArrayList<MessageChat> listMessages = new ArrayList<>();
    private MessageChatAdapter adapter;
    private EditText etMessage;
    private TextView tv_tempData;
    private ImageView ic_arrow;
    private RelativeLayout lay_noData;
    private CountDownTimer codeTimer;
    private ConnectivityReceiver netReceiver;
    private Socket mSocket;

    private Emitter.Listener latestUpdateddata = (args) -> {
        JSONObject obj = (JSONObject) args[0];

        // Consumes the one-shot flag set by ItemClicked. Only an event that arrives with the flag
        // clear rejoins the chat.
        if (isItemclicked) {
            isItemclicked = false;
        } else {
            joinChat();
        }
    };

    private Emitter.Listener joinChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject obj = (JSONObject) args[0];
            try {
                int error = obj.getInt("error");

                // Only a reply with error 0 refreshes the group details. A reply without "error"
                // is only logged.
                if (error == 0) {
                    getGroupDetail();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener updateCode = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject obj = (JSONObject) args[0];
            try {
                int error = obj.getInt("error");

                // Same rule as joinChat: group details are reloaded only on error 0.
                if (error == 0) {
                    getGroupDetail();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void showBlankChatScreen() {
        if (listMessages.size() == 0) {
            lay_noData.setVisibility(View.VISIBLE);
            // countMember must be a numeric string or this throws. With more than one member, only
            // the owner with codeValid "-1" sees the no-code prompt and the arrow. With one
            // member, the owner is told there are no members.
            if (Integer.parseInt(countMember) > 1) {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {
                    if (codeValid.equalsIgnoreCase("-1")) {
                        tv_tempData.setText(getString(R.string.no_code));
                        tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                        ic_arrow.setVisibility(View.VISIBLE);
                    } else {
                        tv_tempData.setText(getString(R.string.no_messages));
                        tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                        ic_arrow.setVisibility(View.GONE);
                    }
                } else {
                    tv_tempData.setText(getString(R.string.no_messages));
                    tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                    ic_arrow.setVisibility(View.GONE);
                }
            } else {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {
                    tv_tempData.setText(getString(R.string.no_members));
                    tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                    ic_arrow.setVisibility(View.GONE);

                } else {
                    tv_tempData.setText(getString(R.string.no_messages));
                    tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                    ic_arrow.setVisibility(View.GONE);
                }
            }
        } else {
            lay_noData.setVisibility(View.GONE);
        }
    }

    // Index of the first unread message, or -1 when all are read
    private int posUnreadMsg(List<MessageChat> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUnReadMessage() == 1) {
                return i;
            }
        }
        return -1;
    }

    private void enableSocketFile() {
        mSocket.on("setchangeReadCountV2", changeReadCount);
        mSocket.on("joinchat", joinChat);
        mSocket.on("checkcode", getCodeExpire);
        mSocket.on("groupdetails", groupDetails);
        mSocket.on("deletechatV2", deleteChatMessage);
        mSocket.on("deletecode", deleteCode);
        mSocket.on("updatecode", updateCode);
        mSocket.on("newmember", newMember);
        mSocket.on("groupdelete", groupDelete);
        mSocket.on("exitroom", leftGroup);
        mSocket.on("setMyLastMsgV2", getGroupLastMessage);
        mSocket.on("removeMemberAdmin", removeMemberAdmin);
        mSocket.on("setIsAdmin", setIsAdmin);
        mSocket.on("removemember", removemember);
        mSocket.on("connect", args -> {
            Log.e("Socket Connect", "Socket Connected");

            // The id is reported only when it is non-null and the socket is connected, so
            // "set_latest_update" never carries a null socket_id.
            if (mSocket.id() != null && mSocket.connected()) {
                sendSocketId(mSocket.id());
            }
        });
        mSocket.on("disconnect", args -> {
            Log.e("Socket Connect", "Socket Disconnect");
        });
        mSocket.on("reconnect", args -> {
            Log.e("Socket Connect", "Socket Reconnect");
        });
        mSocket.on("latestUpdateddata", latestUpdateddata);

        // Same one-shot rule as the latestUpdateddata listener. Returning from an item click does
        // not call joinChat() again.
        if (isItemclicked) {
            isItemclicked = false;
        } else {
            joinChat();
        }

        // Guards against a second registration of sendMessage for "chatsend_v2", which would
        // handle each incoming message twice. onDestroy removes it again.
        if (!mSocket.hasListeners("chatsend_v2")) {
            mSocket.on("chatsend_v2", sendMessage);
        }
    }

    private void sendSocketId(String socketId) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", user.getObjectId());
            obj.accumulate("socket_id", socketId);

            if (mSocket != null && mSocket.connected())
                mSocket.emit("set_latest_update", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void lastGroupMessage() {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("group_id", groupID);
            obj.accumulate("user_id", user.getObjectId());

            if (mSocket != null && mSocket.connected())
                mSocket.emit("getMyLastMsgV2", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setFormatStrings(String desc) {
        etMessage.setText(Utils.getMessageWithSpanable(desc));
        // Puts the cursor at the end of the restored text.
        etMessage.setSelection(etMessage.getText().toString().length());
    }

    @Override
    public void onBackPressed() {
        // Back runs the onBackGroup task instead of the default finish.
        new onBackGroup().execute();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The timer is cancelled when the activity stops and rebuilt elsewhere. Setting it to null
        // makes a second onStop a no-op.
        if (codeTimer != null) {
            Log.e("DEBUG", "Cancel Timer");
            codeTimer.cancel();
            codeTimer = null;
            Runtime.getRuntime().gc();
        }
    }

    public void dismissProgressDialog() {
        // The dialog is dismissed only while isOnScreen() reports true and the dialog is actually
        // showing.
        if (isOnScreen()) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only these two listeners are removed here. The others registered in enableSocketFile
        // stay attached to mSocket.
        mSocket.off("removemember", removemember);
        mSocket.off("chatsend_v2", sendMessage);
        netReceiver.unbind(this);
        EasyImage.clearConfiguration(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customDownloading);
    }

    @Override
    public void DownloadClicked(MessageChat chat) {

        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            downloadFileFromServer(chat);
        } else {
            Nammu.askForPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    downloadFileFromServer(chat);
                }

                @Override
                public void permissionRefused() {
                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Override
    public void PermissionRequest() {
        checkPermission();
    }

    private void checkPermission() {
        String[] params = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!hasPermissions(this, params)) {
            // Request code 1 identifies this request in the permission result callback.
            ActivityCompat.requestPermissions(this, params, 1);
        }
    }


    /**
     * Returns true when context or permissions is null, or when the array is empty.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void RetryClicked(MessageChat chat) {
        // A message that already has a server chat id is retried as a file upload from the group's
        // ".Sent" folder. One without an id is sent again as a whole message.
        if (chat.getChatId() != null) {

            String path = "";
            if (chat.getLocalPath() != null) {
                File mFile = new File(chat.getLocalPath());
                path = mFile.getName();
            }

            String correctedPath = "/storage/emulated/0/Pictures/Brinovik/." + chat.getGroupId() + "/.Sent/" + path;
            File checkfile = new File(correctedPath);

            // The upload is retried only if the file is still present at that path.
            if (checkfile.exists())
                uploadFileToServer(correctedPath, chat.getChatId());

        } else {
            ResendMessage(chat);
        }
    }

    @Override
    public void ItemClicked(MessageChat chat) {
        // Static, so it outlives this instance. It makes the next latestUpdateddata event or
        // enableSocketFile call skip joinChat() once, so opening an attachment does not trigger a
        // rejoin and reload.
        isItemclicked = true;

        // For your own messages the path comes from the message text, or from the local path when
        // the text is empty. Images are looked up in the group folder first, then in ".Sent".
        // Other files are looked up only in ".Sent".
        if (chat.getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {

            String local_path;
            if (chat.getMessage().equals("")) {
                local_path = chat.getLocalPath();
            } else {
                local_path = chat.getMessage();
            }

            if (checkImageExtension(chat.getMimeType())) {
                File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File fileCheck = new File(mediaStorageDir.getAbsolutePath() + "/Brinovik/." + chat.getGroupId(),
                        new File(local_path).getName());

                if (fileCheck.exists()) {
                    Intent in = new Intent(this, FullImageActivity.class);
                    in.putExtra("chat_image_url", local_path);
                    in.putExtra("groupid", chat.getGroupId());
                    startActivity(in);
                } else {
                    fileCheck = new File(mediaStorageDir.getAbsolutePath()
                            + "/Brinovik/." + chat.getGroupId() + "/.Sent",
                            new File(local_path).getName());
                    if (fileCheck.exists()) {
                        Intent in = new Intent(this, FullImageActivity.class);
                        in.putExtra("chat_image_url", local_path);
                        in.putExtra("groupid", chat.getGroupId());
                        startActivity(in);
                    }
                }
            } else {
                File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File fileCheck = new File(mediaStorageDir.getAbsolutePath() + "/Brinovik/." + chat.getGroupId() + "/.Sent",
                        new File(local_path).getName());

                if (fileCheck.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(fileCheck));
                    startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
                }
            }

        } else {

            // Messages from other users are looked up only in the group folder, under the file
            // name taken from the message text.
            if (checkImageExtension(chat.getMimeType())) {

                File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File fileCheck = new File(mediaStorageDir.getAbsolutePath() + "/Brinovik/." + chat.getGroupId(),
                        new File(chat.getMessage()).getName());

                if (fileCheck.exists()) {
                    Intent in = new Intent(this, FullImageActivity.class);
                    in.putExtra("chat_image_url", chat.getMessage());
                    in.putExtra("groupid", chat.getGroupId());
                    startActivity(in);
                }
            } else {
                File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File fileCheck = new File(mediaStorageDir.getAbsolutePath() + "/Brinovik/." + chat.getGroupId(),
                        new File(chat.getMessage()).getName());

                if (fileCheck.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(fileCheck));
                    startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
                }
            }
        }
    }

    public void ResendMessage(MessageChat chat) {

        JSONObject items = new JSONObject();

        try {
            // Message type "1" is an attachment and goes out on "chatImageSend2V2". All other
            // types go out on "chatSend_V2" with the text as "message".
            if (chat.getMessageType().equalsIgnoreCase("1")) {

                File file = new File(chat.getLocalPath());
                String new_path = file.getAbsolutePath();

                // When the mime type is neither a document nor an image, only the common fields
                // below are sent.
                if (checkPdfExtension(chat.getMimeType()) || checkDocExtension(chat.getMimeType())) {
                    items.accumulate("message", "File");
                    // For documents the thumbnail name drops the extension and adds ".jpg", so
                    // "report.pdf" gives "64*64report.jpg".
                    items.accumulate("thumb_name", "64*64" + Files.getNameWithoutExtension(new_path) + ".jpg");
                    items.accumulate("thumb_image", generateThumbnailForFile(new_path));
                    items.accumulate("image_name", (new File(new_path)).getName());
                    items.accumulate("image", "");
                } else if (checkImageExtension(chat.getMimeType())) {
                    items.accumulate("message", "Image");
                    // For images the thumbnail keeps the full file name, so "a.png" gives
                    // "64*64a.png".
                    items.accumulate("thumb_name", "64*64" + (new File(new_path)).getName());
                    items.accumulate("thumb_image", makeImageThumbnail(new_path));
                    items.accumulate("image_name", (new File(new_path)).getName());
                    items.accumulate("image", "");
                }
            } else {
                items.accumulate("message", chat.getMessage());
            }

            items.accumulate("group_id", chat.getGroupId());
            items.accumulate("user_id", chat.getUserId());
            items.accumulate("message_type", chat.getMessageType());
            items.accumulate("check", chat.getLocalPath());
            items.accumulate("fcmToken", FirebaseInstanceId.getInstance().getToken());
            items.accumulate("tempChatId", chat.getTempChatId());

            if (mSocket != null && mSocket.connected()) {
                if (chat.getMessageType().equalsIgnoreCase("1"))
                    mSocket.emit("chatImageSend2V2", items);
                else
                    mSocket.emit("chatSend_V2", items);
            } else {
                Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the parameter name, callers pass the mime type field. Matching ignores case.
     */
    private boolean checkPdfExtension(String path) {
        return (path.equalsIgnoreCase("pdf") || path.equalsIgnoreCase("PDF"));
    }

    private boolean checkDocExtension(String path) {
        return (path.equalsIgnoreCase("docx")
                || path.equalsIgnoreCase("DOCX")
                || path.equalsIgnoreCase("doc")
                || path.equalsIgnoreCase("DOC"));
    }

    private boolean checkImageExtension(String path) {
        return (path.equalsIgnoreCase("jpg")
                || path.equalsIgnoreCase("JPG")
                || path.equalsIgnoreCase("jpeg")
                || path.equalsIgnoreCase("JPEG")
                || path.equalsIgnoreCase("png")
                || path.equalsIgnoreCase("PNG"));
    }

    /**
     * Removes the file from both the received folder and the ".Sent" folder of group id.
     */
    public void deleteDownloadFile(String id, String path) {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File fileCheck = new File(mediaStorageDir.getAbsolutePath()
                + "/Brinovik/." + id, path);

        if (fileCheck.exists()) {
            fileCheck.delete();
        }

        fileCheck = new File(mediaStorageDir.getAbsolutePath()
                + "/Brinovik/." + id + "/.Sent", path);

        if (fileCheck.exists())
            fileCheck.delete();
    }

    /**
     * Matches the substring anywhere in the path, so ".doc" also matches ".docx" and "a.pdf.txt".
     */
    private boolean checkExtension(String path) {
        return (path.contains(".pdf")
                || path.contains(".PDF")
                || path.contains(".docx")
                || path.contains(".DOCX")
                || path.contains(".doc")
                || path.contains(".DOC")
                || path.contains(".jpg")
                || path.contains(".JPG")
                || path.contains(".jpeg")
                || path.contains(".JPEG")
                || path.contains(".png")
                || path.contains(".PNG"));
    }

    private void copyFileBrinovik(String src, String dest) {
        File sourceFile = new File(src);
        File copyFile = new File(dest);

        // An IOException is only printed, so the caller gets no signal that the copy failed.
        try {
            FileUtils.copyFile(sourceFile, copyFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNetworkAvailable() {
        dismissDialog();
    }

    @Override
    public void onNetworkUnavailable() {
        handleNoInternetConnection();
    }

    /**
     * Mutates and returns the same list. Only non-text messages with auto-save set to 1 are
     * considered. A missing local copy sets the upload flag and starts a download.
     */
    public List<MessageChat> autoSaveFunctionality(List<MessageChat> items) {

        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                if (!items.get(i).getMessageType().equalsIgnoreCase("0")) {
                    if (items.get(i).getAutoSaveAttachment() == 1) {
                        String msg = items.get(i).getMessage();
                        // An empty message encodes to an empty string, so it is skipped before any
                        // path is built.
                        String encoded = Uri.encode(msg, "@#&=*+-_.,:!?()/~'%");

                        if (encoded != null && !encoded.equals("")) {
                            File file = new File(msg);
                            String correctedPath = file.getName();
                            String localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                    + "/Brinovik/." + items.get(i).getGroupId() + "/"
                                    + correctedPath;
                            File checkFile = new File(localPath);

                            if (!checkFile.exists()) {
                                items.get(i).setUpload(true);
                                downloadFileFromServer(items.get(i));
                            }
                        }
                    }
                }
            } else {
                // Your own attachments count as present if found in ".Sent" or in the group
                // folder. A download starts only when both are missing.
                if (!items.get(i).getMessageType().equalsIgnoreCase("0")) {
                    if (items.get(i).getAutoSaveAttachment() == 1) {
                        String msg = items.get(i).getMessage();
                        String encoded = Uri.encode(msg, "@#&=*+-_.,:!?()/~'%");

                        if (encoded == null || encoded.equals("")) continue;

                        File file = new File(msg);
                        String correctedPath = file.getName();
                        String localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                + "/Brinovik/." + items.get(i).getGroupId() + "/.Sent/"
                                + correctedPath;
                        File checkFile = new File(localPath);

                        if (!checkFile.exists()) {
                            localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                    + "/Brinovik/." + items.get(i).getGroupId() + "/"
                                    + correctedPath;
                            checkFile = new File(localPath);

                            if (!checkFile.exists()) {
                                items.get(i).setUpload(true);
                                downloadFileFromServer(items.get(i));
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    /**
     * Only the group folder is checked here, not ".Sent". The upload flag is cleared when the file
     * is absent there.
     */
    public List<MessageChat> autoSaveOffFunctionality(List<MessageChat> items) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getMessageType().equalsIgnoreCase("0")) {
                if (items.get(i).getAutoSaveAttachment() == 1) {
                    String msg = items.get(i).getMessage();
                    String encoded = Uri.encode(msg, "@#&=*+-_.,:!?()/~'%");
                    if (encoded != null && !encoded.equals("")) {
                        File file = new File(msg);
                        String correctedPath = file.getName();
                        String localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                + "/Brinovik/." + items.get(i).getGroupId() + "/"
                                + correctedPath;
                        File checkFile = new File(localPath);

                        if (!checkFile.exists())
                            items.get(i).setUpload(false);
                    }
                }
            }
        }

        return items;
    }

    private void sendMesage() {

        // Runs of two or more whitespace characters collapse to one space before trimming, so "
        // hi   there " becomes "hi there". Input that is only whitespace ends up empty and is
        // dropped.
        String str = etMessage.getText().toString().replaceAll("\\s{2,}", " ");
        str = str.trim();

        if (str.equals("") || str.length() <= 0) return;

        // The millisecond timestamp pairs the local row with the server's echo. Two sends in the
        // same millisecond would share an id.
        String tempChatId = String.valueOf(System.currentTimeMillis());

        if (isConnection(this)) {
            if (mSocket != null && mSocket.connected()) {
                // The message is stored and shown locally before it is emitted. It only reaches
                // the database when the socket is connected at the time of sending.
                addMsgToDatabase(str, tempChatId);
                etMessage.setText("");
                sendMsgToServer(str, tempChatId);
            } else {
                Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void addMsgToDatabase(String str, String tempChatId) {

        // Unread markers are cleared before the new message is appended, so the user's own message
        // never starts as unread.
        manageUnReadMessage();

        int id = 0;
        if (listMessages != null && listMessages.size() > 0) {
            // The new row's sno is the last message's sno plus one, for example "41" gives "42".
            // An empty list gives "1". A non-numeric sno throws NumberFormatException.
            id = Integer.parseInt(listMessages.get(listMessages.size() - 1).getSno());
        }

        MessageChat chat = new MessageChat();
        chat.setGroupId(groupID);
        chat.setUserId(user.getObjectId());
        chat.setSno(String.valueOf(id + 1));
        chat.setMessage(str);
        chat.setMessageType("0");
        chat.setCreatedAt(localToGMT());
        chat.setTempChatId(tempChatId);

        listMessages.add(chat);

        // The last argument mirrors the user's auto-save setting: 1 when photos are auto-saved,
        // otherwise 0.
        if (user.getAutoSavePhotos())
            dataSource.addChatMessage(tempChatId, chat, 0, 1);
        else
            dataSource.addChatMessage(tempChatId, chat, 0, 0);

        dataSource.updateGroupLastMessage(chatHeader, chat);
        adapter.notifyDataSetChanged();
        recyclerViewChat.scrollToPosition(listMessages.size() - 1);

        showBlankChatScreen();
    }

    private void manageUnReadMessage() {

        // Order matters: unreadMessage() runs first, then the database marks the group read for
        // this user, then the in-memory flags are zeroed.
        unreadMessage();

        dataSource.unReadGroupMessage(groupID, user.getObjectId());

        for (int i = 0; i < listMessages.size(); i++) {
            listMessages.get(i).setUnReadMessage(0);
        }
    }
}
