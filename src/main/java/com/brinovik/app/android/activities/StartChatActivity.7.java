package com.brinovik.app.android.activities;
import com.brinovik.app.android.utils.Constants;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseUser;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChatList;
import com.brinovik.app.android.services.DownloadingService;
import com.brinovik.app.android.services.SynLatestChatDataService;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.views.ItemClickSupport;

import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StartChatActivity extends BaseActivity implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener, ConnectivityReceiver.OnNetworkAvailableListener {
    private final static String TAG = StartChatActivity.class.getSimpleName();
    private String groupID, countMember, groupOwner, codeValid;
    private Socket mSocket;
    private ArrayList<MessageChat> listMessages = new ArrayList<>();
    private int pageCount = 1;
    private int limit = 10;
    private int totalListSize;
    private boolean isLoading, isLastPage;
    private PUser user;
    private GroupDetail chatHeader;
    private RelativeLayout lay_noData;
    private DatabaseHelper dataSource;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MessageChatAdapter adapter;
    private RecyclerView recyclerViewChat;
    private TextView tv_tempData;
    private ImageView ic_arrow;

    public class CustomComparator implements Comparator<MessageChat> {
        @Override
        public int compare(MessageChat o1, MessageChat o2) {
            return Long.compare(Long.parseLong(o1.getSno()), Long.parseLong(o2.getSno()));
        }
    }

    public String localToGMT() {
        java.util.Date date = new java.util.Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gmt = new Date(sdf.format(date));
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return sdf.format(gmt);
    }

    private void sendMsgToServer(String key, String tempChatId) {
        JSONObject jobjEvent = new JSONObject();
        try {
            jobjEvent.accumulate("message", key);
            jobjEvent.accumulate("group_id", groupID);
            jobjEvent.accumulate("user_id", user.getObjectId());
            jobjEvent.accumulate("message_type", "0");
            jobjEvent.accumulate("fcmToken", FirebaseInstanceId.getInstance().getToken());
            jobjEvent.accumulate("tempChatId", tempChatId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatSend_V2", jobjEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadFileFromServer(MessageChat chatMessage) {
        Intent downloadService = new Intent(StartChatActivity.this, DownloadingService.class);
        downloadService.putExtra("chatMessage", chatMessage);
        startService(downloadService);
    }

    private void manageImageFileFlow(String path, String copyPath) {
        int lastSNO = 0;
        String tempChatId = String.valueOf(System.currentTimeMillis());
        if (listMessages != null && listMessages.size() > 0) {
            lastSNO = Integer.parseInt(listMessages.get(listMessages.size() - 1).getSno());
        }
        ++lastSNO;
        if (isConnection(this)) {
            if (mSocket != null && mSocket.connected()) {
                copyFileBrinovik(path, copyPath);
                addImageMsgToDatabase(copyPath, tempChatId, lastSNO);
                sendImageFile(copyPath, makeImageThumbnail(copyPath), tempChatId);
            } else {
                Toast.makeText(StartChatActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(StartChatActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void addImageMsgToDatabase(String path, String currentDateTimeString, int lastSNO) {
        manageUnReadMessage();
        MessageChat messageChat = new MessageChat();
        messageChat.setGroupId(groupID);
        messageChat.setUserId(user.getObjectId());
        messageChat.setSno(lastSNO + "");
        messageChat.setLocalPath(path);
        String key = Files.getFileExtension(path);
        messageChat.setMimeType(key);
        messageChat.setUpload(true);
        messageChat.setDownload(true);
        messageChat.setMessageType("1");
        messageChat.setCreatedAt(localToGMT());
        messageChat.setTempChatId(currentDateTimeString);
        listMessages.add(listMessages.size(), messageChat);
        if (user.getAutoSavePhotos()) {
            dataSource.addChatMessage(currentDateTimeString, messageChat, 0, 1);
        } else {
            dataSource.addChatMessage(currentDateTimeString, messageChat, 0, 0);
        }
        adapter.notifyDataSetChanged();
        recyclerViewChat.scrollToPosition(listMessages.size() - 1);
        dataSource.updateGroupLastMessage(chatHeader, messageChat);
        showBlankChatScreen();
    }

    private void sendImageFile(String image_name, byte[] imageByte, String tempChatId) {
        JSONObject jobjEvent = new JSONObject();
        try {
            jobjEvent.accumulate("message", "Image");
            jobjEvent.accumulate("thumb_name", "64*64" + new File(image_name).getName());
            jobjEvent.accumulate("thumb_image", imageByte);
            jobjEvent.accumulate("image_name", new File(image_name).getName());
            jobjEvent.accumulate("image", "");
            jobjEvent.accumulate("group_id", groupID);
            jobjEvent.accumulate("user_id", user.getObjectId());
            jobjEvent.accumulate("message_type", "1");
            jobjEvent.accumulate("check", image_name);
            jobjEvent.accumulate("fcmToken", FirebaseInstanceId.getInstance().getToken());
            jobjEvent.accumulate("tempChatId", tempChatId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatImageSend2V2", jobjEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void managePdfDocFileFlow(String path, String copyPath) {
        int lastSNO = 0;
        String tempChatId = String.valueOf(System.currentTimeMillis());
        if (listMessages != null && listMessages.size() > 0) {
            lastSNO = Integer.parseInt(listMessages.get(listMessages.size() - 1).getSno());
        }
        ++lastSNO;
        if (isConnection(this)) {
            if (mSocket != null && mSocket.connected()) {
                copyFileBrinovik(path, copyPath);
                byte[] imageByte = generateThumbnailForFile(path);
                addFileMsgToDatabase(path, tempChatId, lastSNO);
                sendPdfDocFile(path, imageByte, tempChatId);
            } else {
                Toast.makeText(StartChatActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(StartChatActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void addFileMsgToDatabase(String path, String currentDateTimeString, int lastSNO) {
        manageUnReadMessage();
        MessageChat messageChat = new MessageChat();
        messageChat.setGroupId(groupID);
        messageChat.setUserId(user.getObjectId());
        messageChat.setSno(lastSNO + "");
        messageChat.setLocalPath(path);
        messageChat.setThumbnailKey(path);
        String key = Files.getFileExtension(path);
        messageChat.setMimeType(key);
        messageChat.setUpload(true);
        messageChat.setDownload(true);
        messageChat.setMessageType("1");
        messageChat.setCreatedAt(localToGMT());
        messageChat.setTempChatId(currentDateTimeString);
        listMessages.add(listMessages.size(), messageChat);
        if (user.getAutoSavePhotos()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                dataSource.addChatMessage(currentDateTimeString, messageChat, 0, 1);
            } else {
                dataSource.addChatMessage(currentDateTimeString, messageChat, 0, 0);
            }
        } else {
            dataSource.addChatMessage(currentDateTimeString, messageChat, 0, 0);
        }

        messageChat.setMessage("[ Document ]");
        dataSource.updateGroupLastMessage(chatHeader, messageChat);
        adapter.notifyDataSetChanged();
        recyclerViewChat.scrollToPosition(listMessages.size() - 1);
        showBlankChatScreen();
    }

    private byte[] generateThumbnailForFile(String path) {
        byte[] bytArray = new byte[0];
        if (Files.getFileExtension(path).equalsIgnoreCase("pdf")) {
            try {
                Bitmap bowl = generateImageFromPdf(Uri.fromFile(new File(path)), Files.getNameWithoutExtension(path));
                Bitmap immagex = Bitmap.createScaledBitmap(bowl, 756, 756, false);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                immagex.compress(Bitmap.CompressFormat.JPEG, 100, b);
                bytArray = b.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap immagex = BitmapFactory.decodeResource(getResources(), R.drawable.doc_thumb);
            Bitmap bowl = Bitmap.createScaledBitmap(immagex, 756, 756, false);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            bowl.compress(Bitmap.CompressFormat.JPEG, 60, b);
            bytArray = b.toByteArray();
        }
        return bytArray;
    }

    public Bitmap generateImageFromPdf(Uri pdfUri, String name) {
        int pageNumber = 0;
        PdfiumCore pdfiumCore = new PdfiumCore(this);
        Bitmap bitmap = null;
        try {
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(pdfUri, "r");
            PdfDocument pdfDocument = pdfiumCore.newDocument(fd);
            pdfiumCore.openPage(pdfDocument, pageNumber);
            int width = pdfiumCore.getPageWidthPoint(pdfDocument, pageNumber);
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageNumber, 0, 0, width, height);
            saveImage(bitmap, groupID, name);
            pdfiumCore.closeDocument(pdfDocument);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void saveImage(Bitmap bmp, String groupName, String fileName) {
        FileOutputStream out = null;
        try {
            String extr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + groupName + "/.Sent";
            File folder = new File(extr);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String fname = "64*64" + fileName + ".jpg";
            File file = new File(folder, fname);
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendPdfDocFile(String image_name, byte[] imageByte, String tempChatId) {
        JSONObject jobjEvent = new JSONObject();
        try {
            jobjEvent.accumulate("message", "File");
            jobjEvent.accumulate("thumb_name", "64*64" + Files.getNameWithoutExtension(image_name) + ".jpg");
            Log.e(TAG, "sendPdfDocFile: " + "64*64" + Files.getNameWithoutExtension(image_name) + ".jpg");
            jobjEvent.accumulate("thumb_image", imageByte);
            jobjEvent.accumulate("image_name", new File(image_name).getName());
            jobjEvent.accumulate("image", "");
            jobjEvent.accumulate("group_id", groupID);
            jobjEvent.accumulate("user_id", user.getObjectId());
            jobjEvent.accumulate("message_type", "1");
            jobjEvent.accumulate("check", image_name);
            jobjEvent.accumulate("fcmToken", FirebaseInstanceId.getInstance().getToken());
            jobjEvent.accumulate("tempChatId", tempChatId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatImageSend2V2", jobjEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private long getMessageDate(String createdAt) {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gmtDate = null;
        try {
            gmtDate = dateFormatGmt.parse(createdAt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatLocal.setTimeZone(TimeZone.getDefault());
        String localTime = dateFormatLocal.format(gmtDate);

        try {
            gmtDate = dateFormatLocal.parse(localTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(gmtDate);
        return calendar.getTimeInMillis();
    }

    private void startSynData() {
        Intent downloadService = new Intent(StartChatActivity.this, SynLatestChatDataService.class);
        downloadService.putExtra("groupID", groupID);
        startService(downloadService);
    }

    void refreshItems() {
        if (!isLastPage)
            loadChatListData();
        else
            onItemsLoadComplete();
    }

    void onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void loadChatListData() {
        if (pageCount == 0) {
            pageCount++;
        }
        Ion.with(this)
                .load(Constants.SERVER_URL + "chat-list")
                .setMultipartParameter("user_id", user.getObjectId())
                .setMultipartParameter("group_id", groupID)
                .setMultipartParameter("limit", "" + limit)
                .setMultipartParameter("page", "" + pageCount)
                .setMultipartParameter("language", Locale.getDefault().getLanguage())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                JSONObject obj = new JSONObject(result.toString());
                                loadChatData(obj);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void loadChatData(JSONObject json) {
        try {
            int error = json.getInt("error");
            if (error == 0) {
                dismissProgressDialog();
                final MessageChatList response = new Gson().fromJson(json.toString(), MessageChatList.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Integer.parseInt(response.getError()) == 0) {
                            dataSource.updateSyncDate(groupID, user.getObjectId(), response.getCurrentTime());
                            if (response.getData().size() > 0) {
                                totalListSize = response.getChatListSize();
                                isLoading = true;
                                addChatDatabase(response);
                            } else {
                                isLastPage = true;
                                isLoading = false;
                                onItemsLoadComplete();
                                manageFlow();
                            }
                        }
                    }
                });
            } else {
                dismissProgressDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addChatDatabase(MessageChatList response) {
        List<MessageChat> dbData = new ArrayList<>();
        dbData.addAll(dataSource.getChatList(groupID));
        List<MessageChat> serverData = new ArrayList<>();
        serverData.addAll(response.getData());
        if (dbData.size() > 0) {
            for (int i = 0; i < serverData.size(); i++) {
                boolean isMessageExist = false;
                for (int j = 0; j < dbData.size(); j++) {
                    if (dbData.get(j).getChatId() != null && serverData.get(i).getChatId() != null && dbData.get(j).getChatId().equals(serverData.get(i).getChatId()) && dbData.get(j).getGroupId().equals(serverData.get(i).getGroupId())) {
                        isMessageExist = true;
                        if (serverData.get(i).getIsDeleted() != null && (serverData.get(i).getIsDeleted().equals("1") || serverData.get(i).getIsDeleted().equals("2"))) {
                            dataSource.deleteChat(dbData.get(j));
                        }
                        break;
                    }
                }
                if (!isMessageExist && serverData.get(i).getIsDeleted() != null && !serverData.get(i).getIsDeleted().equals("1") && !serverData.get(i).getIsDeleted().equals("2")) {
                    String messageTime = String.valueOf(getMessageDate(serverData.get(i).getCreatedAt()));
                    if (user.getAutoSavePhotos()) {
                        dataSource.addChatMessage(messageTime, serverData.get(i), 0, 1);
                    } else {
                        dataSource.addChatMessage(messageTime, serverData.get(i), 0, 0);
                    }
                }
            }
        } else {
            for (MessageChat chat : serverData) {
                if (chat.getIsDeleted() != null && !chat.getIsDeleted().equals("1") && !chat.getIsDeleted().equals("2")) {
                    String messageTime = String.valueOf(getMessageDate(chat.getCreatedAt()));
                    if (user.getAutoSavePhotos()) {
                        dataSource.addChatMessage(messageTime, chat, 0, 1);
                    } else {
                        dataSource.addChatMessage(messageTime, chat, 0, 0);
                    }
                }
            }
        }
        List<MessageChat> messageChats = dataSource.getChatList(groupID);
        listMessages.clear();
        listMessages.addAll(messageChats);
        Collections.sort(listMessages, new CustomComparator());
        manageFlow();
        adapter.notifyDataSetChanged();
        if (totalListSize > listMessages.size()) {
            isLoading = false;
            pageCount++;
        } else {
            isLastPage = true;
            isLoading = true;
        }
        onItemsLoadComplete();
    }

    private void manageFlow() {
        if (user.getAutoSavePhotos()) {
            for (int i = 0; i < listMessages.size(); i++) {
                if (!listMessages.get(i).getMessageType().equalsIgnoreCase("0")) {
                    if (listMessages.get(i).getAutoSaveAttachment() == 1) {
                        String keyString = Uri.encode(listMessages.get(i).getMessage(), "@#&=*+-_.,:!?()/~'%");
                        if (keyString != null && !keyString.equals("")) {
                            String file = new File(listMessages.get(i).getMessage()).getName();
                            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + listMessages.get(i).getGroupId() + "/" + file;
                            if (!new File(path).exists()) {
                                listMessages.get(i).setUpload(true);
                                downloadFileFromServer(listMessages.get(i));
                            }
                        }
                    }
                }
            }
        }
        unreadMessage();
        if (listMessages.size() == 0) {
            lay_noData.setVisibility(View.VISIBLE);
            // show blank screen
            if (Integer.parseInt(countMember) > 1) {
                // owner of group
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
}
