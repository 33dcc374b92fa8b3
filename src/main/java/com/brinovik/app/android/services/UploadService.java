/*
 * Uploads one local file per incoming intent to the server's save_file endpoint and reports the
 * outcome through local broadcasts on ACTION. onHandleIntent opens the per-user database and
 * compresses jpg, jpeg or png files to JPEG. It then posts the file with the chat id and this
 * device's FCM token as a multipart request. The asynchronous callback passes a parsed response to
 * statusUpload, which writes the server's copy of the message into the local database, removes the
 * matching pending entry from StartChatActivity.localList and broadcasts the raw JSON. The network
 * listener methods broadcast or show a toast independently of any upload.
 */
package com.brinovik.app.android.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.activities.StartChatActivity;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Constants;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService implements ConnectivityReceiver.OnNetworkAvailableListener {

    /**
     * Intent action for every broadcast this service sends. Receivers tell results apart by the
     * resultValue extra, which is either "localList" or the server's JSON response text.
     */
    public static final String ACTION = "com.brinovik.app.android.services.UploadService";
    /**
     * fileToUpload starts as the caller's file and is replaced by compressedImage only when
     * compression succeeds, so after an IOException the original file is uploaded.
     */
    private File fileToUpload,compressedImage;
    /**
     * Reassigned at the start of every onHandleIntent call, together with user.
     */
    private DatabaseHelper dataSource;
    PUser user;

    public UploadService() {
        super("UploadService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        user = (PUser) ParseUser.getCurrentUser();
        // The database name comes from the signed-in user's object id, so id abc123 gives
        // Brinovik_abc123.db and each account has its own message store; a signed-in user is
        // required here.
        final String dbName = "Brinovik_"+user.getObjectId()+ ".db";
        dataSource = new DatabaseHelper(ByTextoApplication.getAppInstance(),dbName);

        final String groupId = intent.getStringExtra("chatID");
        final String FilePath = intent.getStringExtra("localFilePath");

        // With no localFilePath extra the intent is ignored and nothing is broadcast.
        if(FilePath != null){
            fileToUpload = new File(FilePath);

            // images are compressed to JPEG before upload
            if (checkExtension(Files.getFileExtension(FilePath))) {
                // If compression fails, fileToUpload still points at the original file and the
                // upload goes ahead.
                try {
                    compressedImage = new Compressor(ByTextoApplication.getAppInstance())
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .compressToFile(fileToUpload);
                    fileToUpload = compressedImage;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Ion runs the request asynchronously, so onHandleIntent returns once it is queued and
            // the result is handled in the callback. The file is always sent under the multipart
            // field profileimage, whatever its type.
            Ion.with(ByTextoApplication.getAppInstance())
                    .load(Constants.SERVER_URL + "save_file")
                    .setMultipartParameter("chat_id", groupId)
                    .setMultipartParameter("fcmToken", FirebaseInstanceId.getInstance().getToken())
                    .setMultipartFile("profileimage", fileToUpload)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // On a request or JSON failure the service broadcasts "localList" with
                            // RESULT_OK instead of a response, and nothing is written to the
                            // database.
                            if (e != null) {
                                try {
                                    Intent serviceResult = new Intent(ACTION);
                                    serviceResult.putExtra("resultCode", Activity.RESULT_OK);
                                    serviceResult.putExtra("resultValue", "localList");
                                    LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(serviceResult);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                return;
                            }

                            // A null result without an exception produces no broadcast at all.
                            if (result != null) {

                                try {
                                    SendMessage sendMessageModel;
                                    JSONObject jobj = new JSONObject(result.toString());
                                    Log.e("uploadFileToServer", "Uploading file Response : " + jobj.toString());

                                    // Both branches parse the same JSON into SendMessage; only the
                                    // uploadCompleted flag passed on differs, true when error is
                                    // 0. A missing error key throws JSONException, which is caught
                                    // and ends handling without a broadcast.
                                    if (jobj.getInt("error") == 0) {
                                        Gson gson = new Gson();
                                        sendMessageModel = gson.fromJson(jobj.toString(), SendMessage.class);
                                        statusUpload(sendMessageModel, true, jobj);
                                    } else {
                                        Gson gson = new Gson();
                                        sendMessageModel = gson.fromJson(jobj.toString(), SendMessage.class);
                                        statusUpload(sendMessageModel, false, jobj);
                                    }
                                } catch (JSONException f) {
                                    f.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Needs sendMessageModel.getData() to be non-null. Every field of the local row is copied from
     * the server's data object, with download marked true and upload taken from uploadCompleted.
     */
    private void statusUpload(SendMessage sendMessageModel, boolean uploadCompleted, JSONObject jobj){

        MessageChat localChat = new MessageChat();
        localChat.setGroupId(sendMessageModel.getData().getGroupId());
        localChat.setSno(sendMessageModel.getData().getSno());
        localChat.setChatId(sendMessageModel.getData().getId());
        localChat.setUserId(sendMessageModel.getData().getUserId());
        localChat.setMessage(sendMessageModel.getData().getMessage());
        localChat.setMessageType(sendMessageModel.getData().getMessageType());
        localChat.setCreatedAt(sendMessageModel.getData().getCreatedAt());
        localChat.setNickname(sendMessageModel.getData().getNickname());
        localChat.setUserImage(sendMessageModel.getData().getUserImage());
        localChat.setMimeType(sendMessageModel.getData().getMimeType());
        localChat.setThumbnailKey(sendMessageModel.getData().getThumbnailKey());
        localChat.setLocalPath(sendMessageModel.getData().getLocalPath());
        localChat.setDownload(true);
        localChat.setUpload(uploadCompleted);

        // The row is only updated when the message is already stored. When isMessagePresent
        // returns -1 there is no row, and nothing is inserted.
        if(dataSource.isMessagePresent(sendMessageModel) != -1){
            dataSource.updateChatMessage(localChat, 0);
        }

        try {
            // Success and failure send identical extras, so receivers must read the error field
            // inside resultValue to tell them apart.
            if(jobj.getInt("error") == 0){
                JSONObject data = jobj.getJSONObject("data");
                String sno = data.getString("sno");
                // Removes at most one pending entry: the first whose sno matches the response's
                // data.sno, ignoring case.
                for(int j = 0; j< StartChatActivity.localList.size(); j++){
                    if(StartChatActivity.localList.get(j).getSno().equalsIgnoreCase(sno)){
                        StartChatActivity.localList.remove(j);
                        break;
                    }
                }

                Intent serviceResult = new Intent(ACTION);
                serviceResult.putExtra("resultCode", Activity.RESULT_OK);
                serviceResult.putExtra("resultValue", jobj.toString());
                LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(serviceResult);

            }else {

                Intent serviceResult = new Intent(ACTION);
                serviceResult.putExtra("resultCode", Activity.RESULT_OK);
                serviceResult.putExtra("resultValue", jobj.toString());
                LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(serviceResult);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive match on jpg, jpeg or png. Guava returns an empty extension for a name
     * without a dot, which yields false; photo.PNG gives true and clip.mp4 gives false.
     */
    private boolean checkExtension(String extension) {
        if (extension.equalsIgnoreCase("jpg")) {
            return true;
        } else {
            if (extension.equalsIgnoreCase("jpeg")) {
                return true;
            } else {
                if (extension.equalsIgnoreCase("png")) {
                    return true;
                } else {
                    return false;
                }
            }
        }

    }


    /**
     * Called through ConnectivityReceiver.OnNetworkAvailableListener. Sends the same "localList"
     * signal as a failed upload.
     */
    @Override
    public void onNetworkAvailable() {
        Intent serviceResult = new Intent(ACTION);
        serviceResult.putExtra("resultCode", Activity.RESULT_OK);
        serviceResult.putExtra("resultValue", "localList");
        LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(serviceResult);
    }

    @Override
    public void onNetworkUnavailable() {
        // Shows the error_internet string as a long toast on the application context.
        Toast.makeText(ByTextoApplication.getAppInstance(), getString(R.string.error_internet), Toast.LENGTH_LONG).show();
    }
}
