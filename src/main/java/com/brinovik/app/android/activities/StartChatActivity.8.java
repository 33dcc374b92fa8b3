package com.brinovik.app.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.services.NotificationUtils;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.views.ItemClickSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class StartChatActivity extends BaseActivity implements
        ItemClickSupport.OnItemLongClickListener,
        MessageChatAdapter.FileDownloadClickedListener,
        ConnectivityReceiver.OnNetworkAvailableListener {

    /**
     * Static, so it is shared by every instance of this activity and outlives it. It holds own
     * messages queued for upload.
     */
    public static ArrayList<MessageChat> localList = new ArrayList<>();
    /**
     * Callbacks for the bold and italic formatting actions.
     */
    public interface OnFontCustomize {
        void onClickBold();

        void onClickItalic();
    }
    private ArrayList<MessageChat> listMessages = new ArrayList<>();
    ////////////////////////////Variable declaration////////////////////////////////
    private int pageCount = 1, limit = 10;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DatabaseHelper dataSource;
    /**
     * -1 until a real group limit is known.
     */
    private int groupUserLimit = -1;
    ////////////////////////////Variable declaration////////////////////////////////
    private MessageChatAdapter adapter;
    private PUser user;
    private String countMember, groupID;
    private LinearLayout laySend,lay_25Users;
    private RecyclerView recyclerViewChat;
    private TextView many_users_text_view;

    private GroupDetail chatHeader;

    //////////////////////////////ClassName:CustomComparator///////////////////////////////////////////
    public class CustomComparator implements Comparator<MessageChat> {
        @Override//compare message chat
        public int compare(MessageChat o1, MessageChat o2) {
            // Orders by the numeric value of the serial number, so "10" comes after "9". Every sno
            // must parse as a long, or Long.parseLong throws NumberFormatException.
            return Long.compare(Long.parseLong(o1.getSno()), Long.parseLong(o2.getSno()));
        }
    }


    /**
     * groupUserLimit starts at -1, so until it is set any member count takes the first branch.
     * When the count equals a limit other than 1, neither branch runs and the views stay as they
     * were.
     */
    private void handleViewForDifferentGroupLimit(String iAdminView) {

        //members above the group limit, or a group limit of 1
        if (Integer.parseInt(countMember) > groupUserLimit || groupUserLimit == 1) {
            // The current user may still write if their id matches iAdminView or they are an
            // admin. Even so, an admin in a group with limit 1 gets the view hidden.
            if (iAdminView.equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                if (chatHeader.getAdminStatus() == 1 && groupUserLimit == 1)//admin in a group with limit 1
                    hideMessageView();
                else if(chatHeader.getAdminStatus() == 1 && groupUserLimit != 1)//admin in a group with any other limit
                    showMessageView();
                else
                    showMessageView();//show message view to the current user
            } else {
                hideMessageView();
            }
        }
        else if (Integer.parseInt(countMember) < groupUserLimit) {
            showMessageView();
        }
    }
    /**
     * Shows the input bar and its shadow and hides the limit banner.
     */
    private void showMessageView()
    {
        laySend.setVisibility(View.VISIBLE);
        findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
        lay_25Users.setVisibility(View.GONE);
    }
    /**
     * Hides the input bar and shows the limit banner for a while.
     */
    private void hideMessageView() {
        laySend.setVisibility(View.GONE);
        findViewById(R.id.v_shadow).setVisibility(View.GONE);
        lay_25Users.setVisibility(View.VISIBLE);
        String limit_message=getString(R.string.limit_25pers);
        // The limit text is a format string that receives the group limit as its argument.
        many_users_text_view.setText(String.format(Locale.getDefault(), limit_message, String.valueOf(groupUserLimit)));
        // The limit banner hides itself after 6000 ms. The Timer runs on its own thread, so the
        // view change has to go through runOnUiThread.
        Timer time=new Timer();
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                StartChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the change once the screen is no longer shown.
                        if(StartChatActivity.this.isOnScreen())
                            lay_25Users.setVisibility(View.GONE);
                    }
                });

            }
        },6000);
    }

    //////////////////////////////ClassName:updateLastMessageGroup///////////////////////////////////////////
    private class updateLastMessageGroup extends AsyncTask<SendMessage, Void, Void> {
        SendMessage response = null;

        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override// do in background
        protected Void doInBackground(SendMessage... userDetails) {
            response = userDetails[0];
            // Marks everything read before the count is taken, so the stored last message gets the
            // count left afterwards.
            unreadMessage();//unread message
            dataSource.unReadGroupMessage(groupID, user.getObjectId());
            for (int i = 0; i < listMessages.size(); i++) {
                listMessages.get(i).setUnReadMessage(0);//set unread message 0
            }
            // Counted for the group of the received message, which can differ from groupID.
            int unreadCount = dataSource.getUnreadMessageCount(response.getData().getGroupId());
            dataSource.updateLastGroupMessage(response, String.valueOf(unreadCount));
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the last row is refreshed, which matches a message appended at the end.
            adapter.notifyItemChanged(listMessages.size() - 1);
            recyclerViewChat.scrollToPosition(listMessages.size() - 1);
            showBlankChatScreen();
        }
    }
    //////////////////////////////ClassName:getMessageChatList////////////////////////////////////////////
    private class getMessageChatList extends AsyncTask<Void, Void, Void> {
        List<MessageChat> newList=null;
        private int unreadPos;

        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override//do in background
        protected Void doInBackground(Void... voids) {
            newList = dataSource.getChatList(groupID);
            if (newList != null && newList.size() > 0) {
                // Page counter comes from the number of cached rows and is then bumped below, e.g.
                // 25 rows with limit 10 gives 2, then 3.
                pageCount = newList.size() / limit;
                // Index of the first unread message, or -1 when there is none. In that case the
                // list scrolls to the newest message.
                unreadPos = posUnreadMsg(newList);
                //check permission for write storage
                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    newList = autoSaveFunctionality(newList);
                } else {
                    //get permission check
                    Nammu.askForPermission(StartChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                        @Override//permmision grainted
                        public void permissionGranted() {
                            newList = autoSaveFunctionality(newList);
                        }

                        @Override//permission refused
                        public void permissionRefused() {
                            newList = autoSaveOffFunctionality(newList);
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The shown list is replaced with the database contents, then re-sorted by serial
                // number.
                listMessages.clear();
                listMessages.addAll(newList);
                Collections.sort(listMessages, new CustomComparator());
                pageCount++;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (newList != null && newList.size() > 0) {
                showBlankChatScreen();
                adapter.notifyDataSetChanged();
                if (unreadPos > -1) {
                    recyclerViewChat.scrollToPosition(unreadPos);
                } else {
                    recyclerViewChat.scrollToPosition(listMessages.size() - 1);
                }
            } else {
                showBlankChatScreen();
            }
        }
    }

    ////////////////////////////////ClassName:getUpdateMessageChatList///////////////////////////////////////
    private class getUpdateMessageChatList extends AsyncTask<Void, Void, Void> {
        List<MessageChat> newList;
        private int unreadPos;

        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override//do in background
        protected Void doInBackground(Void... voids) {
            newList = dataSource.getChatList(groupID);
            if (newList != null && newList.size() > 0) {
                pageCount = newList.size() / limit;
                unreadPos = posUnreadMsg(newList);
                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    newList = autoSaveFunctionality(newList);
                } else {
                    Nammu.askForPermission(StartChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            newList = autoSaveFunctionality(newList);
                        }

                        @Override
                        public void permissionRefused() {
                            newList = autoSaveOffFunctionality(newList);
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                listMessages.clear();
                listMessages.addAll(newList);
                Collections.sort(listMessages, new CustomComparator());
                pageCount++;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSwipeRefreshLayout.setRefreshing(false);
            if (newList != null && newList.size() > 0) {
                showBlankChatScreen();
                adapter.notifyDataSetChanged();
                if (unreadPos > -1) {
                    recyclerViewChat.scrollToPosition(unreadPos);
                } else {
                    recyclerViewChat.scrollToPosition(listMessages.size() - 1);
                }
            } else {
                showBlankChatScreen();
            }
        }
    }


    ////////////////////////////////ClassName:updateChatList////////////////////////////////////////////////
    private class updateChatList extends AsyncTask<Void, Void, Void> {
        List<MessageChat> newList;
        private int unreadPos;

        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override//do in background
        protected Void doInBackground(Void... voids) {
            newList = dataSource.getChatList(groupID);
            if (newList != null && newList.size() > 0) {
                pageCount = newList.size() / limit;
                unreadPos = posUnreadMsg(newList);
                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    newList = autoSaveFunctionality(newList);
                } else {
                    Nammu.askForPermission(StartChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                        @Override//permission granted
                        public void permissionGranted() {
                            newList = autoSaveFunctionality(newList);
                        }

                        @Override//refused
                        public void permissionRefused() {
                            newList = autoSaveOffFunctionality(newList);
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // The list is replaced and re-sorted on every run, not only when rows came back.
            listMessages.clear();
            listMessages.addAll(newList);
            Collections.sort(listMessages, new CustomComparator());
            pageCount++;
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSwipeRefreshLayout.setRefreshing(false);
            if (listMessages != null && listMessages.size() >= 0) {
                showBlankChatScreen();
                if (unreadPos > -1) {
                    recyclerViewChat.scrollToPosition(unreadPos);
                } else {
                    recyclerViewChat.scrollToPosition(listMessages.size() - 1);
                }
                // Notified after the scroll call; the scroll target is taken from listMessages as
                // already replaced.
                adapter.notifyDataSetChanged();
            } else {
                showBlankChatScreen();
            }
        }
    }
    ///////////////////////////////ClassName:storeChatDatabase////////////////////////////////////////////
    private class storeChatDatabase extends AsyncTask<SendMessage, Void, SendMessage> {
        SendMessage response = null;

        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override//do in background
        protected SendMessage doInBackground(SendMessage... userDetails) {
            response = userDetails[0];
            MessageChat msg = new MessageChat();
            msg.setTempChatId(response.getData().getTempChatId());
            msg.setGroupId(response.getData().getGroupId());
            msg.setSno(response.getData().getSno());
            msg.setChatId(response.getData().getId());
            msg.setUserId(response.getData().getUserId());
            msg.setMessage(response.getData().getMessage());
            msg.setMessageType(response.getData().getMessageType());
            msg.setCreatedAt(response.getData().getCreatedAt());
            msg.setNickname(response.getData().getNickname());
            msg.setUserImage(response.getData().getUserImage());
            msg.setMimeType(response.getData().getMimeType());
            msg.setThumbnailKey(response.getData().getThumbnailKey());
            msg.setLocalPath(response.getData().getLocalPath());
            msg.setReadCount(response.getData().getReadCount());
            msg.setUnReadMessage(0);
            msg.setUpload(true);
            // Messages written by the current user are marked as already downloaded, so they are
            // never fetched back from the server.
            if (msg.getUserId().equalsIgnoreCase(user.getObjectId())) {
                msg.setDownload(true);
            } else {
                msg.setDownload(false);
            }
            GroupActivity.isUpdateRoom = false;
            // A token equal to this device's Firebase token means the message was sent from here.
            // It replaces the local copy that has the same tempChatId instead of being added
            // again.
            if (response.getData().getFcmToken() != null && response.getData()
                    .getFcmToken().equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                dataSource.updateLocalMessage(msg, 0);
                //checking getTempChatId is present in the list
                for (int i = 0; i < listMessages.size(); i++) {
                    if (listMessages.get(i).getTempChatId() != null && msg.getTempChatId() != null &&
                            listMessages.get(i).getTempChatId().equalsIgnoreCase(msg.getTempChatId())) {
                        listMessages.set(i, msg);
                        break;
                    }
                }
                // A non-text message from this user whose message field is still empty has a local
                // file that is not uploaded yet. It is queued in localList and uploaded against
                // the server id.
                if (!response.getData().getMessageType().equalsIgnoreCase("0") &&
                        response.getData().getMessage().equalsIgnoreCase("") &&
                        (msg.getUserId().equalsIgnoreCase(user.getObjectId()))) {
                    localList.add(msg);
                    uploadFileToServer(response.getData().getLocalPath(), response
                            .getData().getId());
                }
            } else {
                // -1 means the message is not stored yet, so repeats of an incoming message are
                // ignored.
                if (dataSource.isMessagePresent(response) == -1) {
                    // The third argument is 0 while the app is in the foreground and 1 in the
                    // background. The last is 1 only when auto-save is on and storage can be
                    // written.
                    if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                        String time = String.valueOf(System.currentTimeMillis());
                        if (user.getAutoSavePhotos()) {
                                //check permission for write storage
                            if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest
                                    .permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                dataSource.addChatMessage(time, msg, 0, 1);
                            } else {
                                dataSource.addChatMessage(time, msg, 0, 0);
                            }
                        } else
                            dataSource.addChatMessage(time, msg, 0, 0);
                        // Files are fetched only for non-text messages from other users that carry
                        // a non-empty message value, and only with auto-save on.
                        if (!response.getData().getMessageType().equalsIgnoreCase("0") &&
                                user.getAutoSavePhotos() && response.getData().getMessage() != null &&
                                !response.getData().getMessage().equals("") &&
                                !response.getData().getUserId().equalsIgnoreCase(user.getObjectId())) {
                            downloadFileFromServer(msg);
                        }
                        // Incoming messages join the shown list only while the app is in the
                        // foreground. In the background they are only stored.
                        listMessages.add(msg);
                    } else {
                        String time = String.valueOf(System.currentTimeMillis());
                        if (user.getAutoSavePhotos()) {
                            if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest
                                    .permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                dataSource.addChatMessage(time, msg, 1, 1);
                            } else {
                                dataSource.addChatMessage(time, msg, 1, 0);
                            }
                        } else
                            dataSource.addChatMessage(time, msg, 1, 0);
                        if (!response.getData().getMessageType().equalsIgnoreCase("0") &&
                                user.getAutoSavePhotos() && response.getData().getMessage() != null &&
                                !response.getData().getMessage().equals("") &&
                                !response.getData().getUserId().equalsIgnoreCase(user.getObjectId())) {
                            downloadFileFromServer(msg);
                        }
                    }
                }
            }
            return response;
        }

        protected void onPostExecute(SendMessage result) {
            super.onPostExecute(result);
            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                // Incoming messages with a token also go through updateLastMessageGroup to clear
                // unread counts and the group's last message. Own messages, and messages without a
                // token, only refresh the last row.
                if (response.getData().getFcmToken() != null && !response.getData()
                        .getFcmToken().equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                    new updateLastMessageGroup().execute(result);
                } else {
                    unreadMessage();
                    adapter.notifyItemChanged(listMessages.size() - 1);
                    recyclerViewChat.scrollToPosition(listMessages.size() - 1);
                    showBlankChatScreen();
                }
            }
        }
    }
    ////////////////////////////////////ClassName:updateDatabaseGroupDelete///////////////
    private class updateDatabaseGroupDelete extends AsyncTask<Void, Void, Void> {
        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
            // Both deletes run in onPreExecute, on the UI thread, before the navigation in
            // onPostExecute.
            dataSource.deleteGroupChat(chatHeader.getGroupId());
            dataSource.deleteGroup(chatHeader);
        }

        @Override//do in background
        protected Void doInBackground(Void... voids) {
            return null;
        }

        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            GroupActivity.isUpdateRoom = false;
            Intent chanelactivity = new Intent(StartChatActivity.this, GroupActivity.class);
            // Clears the activities above GroupActivity so the deleted group's chat can't be
            // reached with back.
            chanelactivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chanelactivity);
            finish();
        }
    }
    ///////////////////////////////////ClassName:deleteFolder//////////////////////////////
    private class deleteFolder extends AsyncTask<Void, Void, Void> {
        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override//do in background
        protected Void doInBackground(Void... voids) {
            // Folder path is built from groupID under a dot-prefixed directory.
            String root = "/" + "Brinovik" + "/" + "." + groupID;
            deleteFolder(root);
            return null;
        }

        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The database rows are removed only after the folder deletion has finished.
            new updateDatabaseGroupDelete().execute();
        }
    }

    ///////////////////////////////////ClassName:onBackGroup////////////////////////////////////////
    private class onBackGroup extends AsyncTask<Void, Void, Void> {
        @Override//pre execute
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override//do in background
        protected Void doInBackground(Void... params) {
            // Set before returning to GroupActivity so it reloads its rooms.
            GroupActivity.isUpdateRoom = true;
            dataSource.unReadGroupMessage(groupID, user.getObjectId());
            // Same object as chatHeader, so setting the unread count below also changes
            // chatHeader.
            GroupDetail mWallcetd = chatHeader;
            mWallcetd.setUnreadMsg("0");
            dataSource.updateUnreadGroupCount(mWallcetd);
            // With no loaded messages the group's last-message summary is left untouched.
            if (listMessages.size() > 0) {
                // Only text, type, time and mime type are copied for the group summary.
                MessageChat msg = new MessageChat();
                msg.setMessage(listMessages.get(listMessages.size() - 1).getMessage());
                msg.setMessageType(listMessages.get(listMessages.size() - 1).getMessageType());
                msg.setCreatedAt(listMessages.get(listMessages.size() - 1).getCreatedAt());
                msg.setMimeType(listMessages.get(listMessages.size() - 1).getMimeType());
                dataSource.updateGroupLastMessage(chatHeader, msg);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the screen only after the unread reset and the summary update are stored.
            finish();
        }
    }
}
