/*
 * Fetches the latest group list for the signed-in user from the latest-group-list endpoint and
 * reconciles it with the per-user local database. onHandleIntent sends the request. When the
 * response has error 0 and at least one group, the updateGroupAndChatDatabase task compares each
 * server group with the stored groups. It deletes local data for groups the server marks deleted
 * or left, and updates or creates the others while merging their messages. Deleted groups and
 * photos also lose their files under Pictures/Brinovik, and isWithin limits deletion to that
 * folder. When the task finishes it broadcasts RESULT_OK on ACTION.
 */
package com.brinovik.app.android.services;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseUser;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.GroupList.GroupList;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class synGroupChatDataService extends IntentService {

    /**
     * Action of the completion broadcast sent from onPostExecute. No broadcast is sent when the
     * request yields no result, error is not 0, or the list is empty.
     */
    public static final String ACTION = "com.brinovik.app.android.services.synGroupChatDataService";
    /**
     * Set by each onHandleIntent and read later from the background task, so the task uses
     * whichever database the latest intent opened.
     */
    private DatabaseHelper dataSource;
    PUser user;

    public synGroupChatDataService() {
        super("synGroupChatDataService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        user = (PUser) ParseUser.getCurrentUser();
        final String dbName = "Brinovik_"+user.getObjectId().toString()+ ".db";
        dataSource = new DatabaseHelper(ByTextoApplication.getAppInstance(),dbName);

        Ion.with(ByTextoApplication.getAppInstance())
                .load(Constants.SERVER_URL + "latest-group-list")
                .setLogging("MyLogs", Log.DEBUG)
                .setMultipartParameter("user_id", user.getObjectId().toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // A failed request leaves result null and is dropped silently; e is not
                        // inspected.
                        if (result != null) {


                            try {
                                GroupList groupList;
                                Log.e("GL GROUPLISTUPDATE: ", result.toString());
                                JSONObject jobj = new JSONObject(result.toString());

                                if (jobj.getInt("error") == 0) {

                                    Gson gson = new Gson();
                                    groupList = gson.fromJson(jobj.toString(), GroupList.class);

                                    // An empty data array skips the task entirely, so
                                    // onPostExecute never broadcasts in that case.
                                    if(groupList.getData().size()>0){
                                        new updateGroupAndChatDatabase().execute(groupList);
                                    }
                                }
                            } catch (JSONException f) {
                                f.printStackTrace();
                            }
                        }
                    }
                });

    }

    /**
     * Removes a photo from the group's hidden folder and from its .Sent subfolder. For folderName
     * g1 and fName a.jpg, the targets are Pictures/Brinovik/.g1/a.jpg and
     * Pictures/Brinovik/.g1/.Sent/a.jpg. Each file is deleted only if it exists and resolves
     * inside Pictures/Brinovik.
     */
    public void deleteDownloadFile(String folderName, String fName){
        File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File appFolder = new File(pictureFolder, "Brinovik");
        File file = new File(pictureFolder.getAbsolutePath() + "/Brinovik/." +folderName,fName );
        if (isWithin(appFolder, file) && file.exists()) {
            file.delete();
        }

        File sentFile = new File(pictureFolder.getAbsolutePath() + "/Brinovik/." + folderName+"/.Sent",fName );

        if (isWithin(appFolder, sentFile) && sentFile.exists()) {
            sentFile.delete();
        }

    }

    /**
     * Canonical paths resolve ".." segments and symlinks before comparing. The trailing separator
     * means base itself and siblings such as BrinovikX do not count as inside, and any IOException
     * answers false.
     */
    private boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses an ISO-8601 UTC timestamp with milliseconds into epoch milliseconds, so
     * 1970-01-01T00:00:01.500Z gives 1500. An unparseable string returns 0.
     */
    private long getMessageDate(String date){
        Date d = null;
        long unixTime = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            d = sdf.parse(date);
            unixTime = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return unixTime;
    }



    /**
     * doInBackground does all database and file work off the main thread, then onPostExecute sends
     * the completion broadcast.
     */
    private class updateGroupAndChatDatabase extends AsyncTask<GroupList, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(GroupList... params) {

            GroupList serverRes = params[0];
            // Groups are matched by groupId, ignoring case, in a nested linear scan, so the work
            // grows with server groups times local groups.
            List<GroupDetail> localGroupLIst = dataSource.getAllGroup();
            List<GroupDetail> serverGroupLIst = new ArrayList<GroupDetail>();
            serverGroupLIst.addAll(serverRes.getData());

            if(serverGroupLIst.size()>0){

                for( int i = 0;i < serverGroupLIst.size(); i++){

                    boolean isContain = false;
                    for (int j = 0;j < localGroupLIst.size(); j++){

                        // Group yah App me Pehale se exist kar rha h
                        if(localGroupLIst.get(j).getGroupId().equalsIgnoreCase(serverGroupLIst.get(i).getGroupId())){

                            //check Whether you delete this group but it is exits server side
                            if(serverGroupLIst.get(i).getIsGroupDeleted().equalsIgnoreCase("1") ){
                                //Delete entire local Data From application
                                String folderName = "/Brinovik/."+localGroupLIst.get(j).getGroupId();
                                // Both deletion branches do the same three steps: remove the
                                // group's folder (only with write permission), then its chat rows,
                                // then the group row.
                                deleteFolder(folderName);
                                dataSource.deleteGroupChat(localGroupLIst.get(j).getGroupId());
                                dataSource.deleteGroup(localGroupLIst.get(j));

                            }else if(serverGroupLIst.get(i).getIsUserDeleted().equalsIgnoreCase("1")){
                                //Delete entire local Data From application
                                String folderName = "/Brinovik/."+localGroupLIst.get(j).getGroupId();
                                deleteFolder(folderName);
                                dataSource.deleteGroupChat(localGroupLIst.get(j).getGroupId());
                                dataSource.deleteGroup(localGroupLIst.get(j));

                            }else{
                                // For a group that stays, the group row is refreshed first, then
                                // each server message is matched against that group's stored
                                // messages.
                                dataSource.updateGroup(serverGroupLIst.get(i));
                                List<MessageChat> chatFromServer = new ArrayList<MessageChat>();
                                chatFromServer.addAll(serverGroupLIst.get(i).getData());

                                List<MessageChat> localChatInChatTable = new ArrayList<MessageChat>();
                                localChatInChatTable.addAll(dataSource.getChatList(serverGroupLIst.get(i).getGroupId()));

                                for(int k = 0; k < chatFromServer.size(); k++){
                                    boolean isContained = false;
                                    for(int l = 0; l < localChatInChatTable.size(); l++){
                                        // A stored message matches by server chatId. If the server
                                        // flags it deleted (isDeleted 1), the row is removed; for
                                        // messageType 1 the file named after the last segment of
                                        // the message path is also removed when storage permission
                                        // is granted. A match counts as contained whether or not
                                        // it was deleted, so it is never reinserted.
                                        if (localChatInChatTable.get(l).getChatId() != null
                                                && localChatInChatTable.get(l).getChatId().equalsIgnoreCase(chatFromServer.get(k).getChatId())) {
                                            if(chatFromServer.get(k).getIsDeleted() != null) {
                                                if (chatFromServer.get(k).getIsDeleted().equalsIgnoreCase("1")) {
                                                    dataSource.deleteChatById(chatFromServer.get(k).getChatId());
                                                    // if Delete Chat Content is Photo And Save in Download, so we have to delete this file from directory
                                                    if(chatFromServer.get(k).getMessageType().equalsIgnoreCase("1")){
                                                        if (ContextCompat.checkSelfPermission(ByTextoApplication.getAppInstance(),
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                == PackageManager.PERMISSION_GRANTED) {
                                                            File file = new File(chatFromServer.get(k).getMessage());
                                                            deleteDownloadFile(chatFromServer.get(k).getGroupId(), file.getName());
                                                        }
                                                    }
                                                }
                                            }
                                            isContained = true;
                                            break;

                                        }else {
                                            // a locally sent message without a server chat id is matched by temp id and token
                                            if (localChatInChatTable.get(l).getTempChatId() != null) {
                                                if (localChatInChatTable.get(l).getTempChatId().equalsIgnoreCase(chatFromServer.get(k).getTempChatId())) {
                                                    // This temp-id branch runs whenever the chatIds
                                                    // differ. It only counts as a match when the server
                                                    // copy also carries this device's FCM token, so
                                                    // another device's message with the same temp id is
                                                    // not merged. The local row is then updated from the
                                                    // server copy.
                                                    if (chatFromServer.get(k).getFcmToken().equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                                                        dataSource.updateLocalMessage(chatFromServer.get(k), 0);
                                                        isContained = true;
                                                        break;

                                                    }

                                                }
                                            }
                                        }
                                    }
                                    // Server messages with no local match are inserted only when
                                    // isDeleted is 0; a null or 1 flag skips them. The created
                                    // time is stored as epoch-millisecond text, and the last
                                    // argument is 1 when the user has auto-save photos on and 0
                                    // otherwise.
                                    if(!isContained ){


                                        if(chatFromServer.get(k).getIsDeleted() != null){
                                            if(chatFromServer.get(k).getIsDeleted().equalsIgnoreCase("0")){
                                                String date = String.valueOf(getMessageDate(chatFromServer.get(k).getCreatedAt()));
                                                if(user.getAutoSavePhotos()){
                                                    dataSource.addChatMessage(date, chatFromServer.get(k), 1, 1);
                                                }else {
                                                    dataSource.addChatMessage(date, chatFromServer.get(k), 1, 0);
                                                }


                                            }
                                        }


                                    }
                                }


                                // Runs after the merge, with this group, this user and the
                                // response's currentTime.
                                dataSource.SyncDataByDate(serverGroupLIst.get(i).getGroupId(), user.getObjectId().toString(), serverRes.getCurrentTime());

                            }
                            isContain = true;
                            break;
                        }
                    }
                    // A group not found locally is skipped if flagged deleted or left; otherwise
                    // it is created along with its non-deleted messages.
                    if(!isContain){

                        if(serverGroupLIst.get(i).getIsGroupDeleted().equalsIgnoreCase("1") || serverGroupLIst.get(i).getIsUserDeleted().equalsIgnoreCase("1")){


                        }else{
                        // Creating Group in local Storage
                        dataSource.createGroup(serverGroupLIst.get(i));

                            List<MessageChat> chatFromServer = new ArrayList<MessageChat>();
                            chatFromServer.addAll(serverGroupLIst.get(i).getData());

                            for(int k = 0; k < chatFromServer.size(); k++){
                                if(chatFromServer.get(k).getIsDeleted() != null){
                                    if(chatFromServer.get(k).getIsDeleted().equalsIgnoreCase("0")){
                                        String date = String.valueOf(getMessageDate(chatFromServer.get(k).getCreatedAt()));
                                        if(user.getAutoSavePhotos()){
                                            dataSource.addChatMessage(date, chatFromServer.get(k), 1, 1);
                                        }else {
                                            dataSource.addChatMessage(date, chatFromServer.get(k), 1, 0);
                                        }

                                    }
                                }


                            }
                        }

                        // Runs for every group not found locally, including those skipped by the
                        // deleted flags above.
                        dataSource.SyncDataByDate(serverGroupLIst.get(i).getGroupId(), user.getObjectId().toString(), serverRes.getCurrentTime());
                        }

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Carries only resultCode, with no resultValue extra.
            Intent serviceResult = new Intent(ACTION);
            serviceResult.putExtra("resultCode", Activity.RESULT_OK);
            LocalBroadcastManager.getInstance(ByTextoApplication.getAppInstance()).sendBroadcast(serviceResult);
        }
    }

    /**
     * folderPath is appended as text to the Pictures directory, for example /Brinovik/.g1. Nothing
     * is removed without write permission, or when the result does not resolve inside
     * Pictures/Brinovik.
     */
    public void deleteFolder(String folderPath){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            final File folder = new File(pictureFolder + folderPath);

            if (isWithin(new File(pictureFolder, "Brinovik"), folder)) {
                deleteRecursive(folder);
            }

        }
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories; the result of delete is not checked.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
