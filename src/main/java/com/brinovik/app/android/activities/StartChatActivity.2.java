package com.brinovik.app.android.activities;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.Gson;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.modification.models.DeleteGroup.DeleteGroup;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeader;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.network.Preferences;
import com.brinovik.app.android.services.UploadService;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.views.ItemClickSupport;
import io.socket.emitter.Emitter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one group. Socket listeners and a broadcast receiver keep the header, the
 * message list and the admin-dependent message view in step with the server.
 */
public class StartChatActivity extends BaseActivity implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener, ConnectivityReceiver.OnNetworkAvailableListener {
    private static final String TAG = StartChatActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it. latestUpdateddata reads it once: if set, it clears it
     * and skips joinChat for that one event.
     */
    private static boolean isItemclicked = false;

    private String groupTitle, groupID, groupOwner;
    private boolean codeValidate;
    private GroupDetail chatHeader;
    private RecyclerView recyclerViewChat;
    private ArrayList<MessageChat> listMessages = new ArrayList<>();
    private DatabaseHelper dataSource;
    /**
     * Stays -1 until set. With -1, any member count passes the check in setIsAdmin, because "0" or
     * more is greater than -1.
     */
    private int groupUserLimit = -1;
    private RelativeLayout lay_noData;
    private TextView tv_tempData;
    private ImageView ic_arrow;
    private String countMember;
    private MessageChatAdapter adapter;

    /**
     * Deletes the group's local folder, then runs updateDatabaseGroupDelete from onPostExecute.
     * The database update therefore only starts after the folder deletion has finished.
     */
    private class deleteFolder extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The group folder name starts with a dot. For example, groupID "42" gives
            // "/Brinovik/.42".
            String deleteFolder = "/Brinovik/." + groupID;
            deleteFolder(deleteFolder);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new updateDatabaseGroupDelete().execute();
        }
    }

    private Emitter.Listener groupDetails = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // The first socket argument must be a JSONObject. Only JSONException is caught below.
            final JSONObject data = (JSONObject) args[0];
            try {
                Log.e(TAG, "Json : GroupDetail From Server" + data.toString());
                // Two checks must both pass: the raw "error" int, then the "error" string parsed
                // by Gson. A missing or non-numeric "error" field throws JSONException and is only
                // logged.
                if (data.getInt("error") == 0) {
                    final GroupHeader response = new Gson().fromJson(data.toString(), GroupHeader.class);
                    int error = Integer.parseInt(response.getError());
                    if (error == 0) {
                        // Socket callbacks arrive off the UI thread, so view, field and database
                        // updates are posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GroupDetail groupdetail = new GroupDetail();
                                groupdetail.setMemberCount(response.getData().getMemberCount());
                                Preferences.setValue(StartChatActivity.this, "", response.getData().getMemberCount());
                                groupdetail.setGroupUserLimit(response.getData().getGroupUserLimit());
                                groupdetail.setAdminStatus(response.getData().getAdminStatus());
                                groupdetail.setUser_id(response.getData().getUserId());
                                groupdetail.setGroupId(response.getData().getGroupId());
                                groupdetail.setValid(response.getData().getValid());
                                groupdetail.setCode(response.getData().getCode());
                                groupdetail.setCodeDate(response.getData().getCodeDate());
                                groupdetail.setCodeType(response.getData().getCodeType());
                                groupdetail.setCreatedAt(response.getData().getCreatedAt());
                                groupdetail.setCreator(response.getData().getCreator());
                                groupdetail.setGroupImage(response.getData().getGroupImage());
                                groupdetail.setLastMessage(response.getData().getLastMessage());
                                groupdetail.setMessageType(response.getData().getMessageType());
                                groupdetail.setMimeType(response.getData().getMimeType());
                                groupdetail.setMsgDate(response.getData().getMsgDate());
                                groupdetail.setRoomDescription(response.getData().getRoomDescription());
                                groupdetail.setTitle(response.getData().getTitle());
                                groupdetail.setUpdatedAt(response.getData().getUpdatedAt());
                                // Unread count is stored as "0" because the group is open on
                                // screen.
                                groupdetail.setUnreadMsg("0");
                                // setIsAdmin reads chatHeader, so it depends on this assignment
                                // having run at least once.
                                chatHeader = groupdetail;
                                dataSource.updateGroup(groupdetail);
                                groupOwner = response.getData().getCreator();

                                // "1" sets codeValidate and "-1" clears it. Any other value leaves
                                // the previous state unchanged.
                                if (response.getData().getValid().equals("1")) {
                                    codeValidate = true;
                                } else if (response.getData().getValid().equals("-1")) {
                                    codeValidate = false;
                                }
                                setGroupHeader(response.getData());
                                clear25Code(response);
                                reloadData();
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only reacts when the deleted group is the one shown. Cleanup starts only after the user taps
     * the alert button.
     */
    private Emitter.Listener groupDelete = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    final DeleteGroup response = new Gson().fromJson(data.toString(), DeleteGroup.class);
                    int error = Integer.parseInt(response.getError());
                    if (error == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String title = response.getData().getTitle();
                                if (response.getData().getId().equals(groupID)) {
                                    UIUtils.displayAlertMessageOne(StartChatActivity.this, getString(R.string.dialog_error_title), "Room " + title + "    has been deleted by the owner", getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int button) {
                                            new deleteFolder().execute();
                                        }
                                    }, true);
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener leftGroup = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            // The whole handler runs on the UI thread. The nested runOnUiThread calls below
            // therefore run at once and in order, not later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data.getInt("error") == 0) {
                            final GroupHeader response = new Gson().fromJson(data.toString(), GroupHeader.class);
                            int error = Integer.parseInt(response.getError());
                            if (error == 0) {
                                // Event for this group: decrement its read count, reload, possibly
                                // alert, and show the blank screen. Event for another group: only
                                // that group's count is decremented.
                                if (groupID.equalsIgnoreCase(response.getData().getGroupId())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dataSource.updateReadCountMinus(groupID);
                                            reloadData();
                                        }
                                    });
                                    // The alert and the folder cleanup happen only when the user
                                    // who left is the current one.
                                    if (response.getData().getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
                                        UIUtils.displayAlertMessageOne(StartChatActivity.this, getString(R.string.dialog_error_title), getString(R.string.kick_off) + "  " + groupTitle, getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int button) {
                                                new deleteFolder().execute();
                                            }
                                        }, false);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showBlankChatScreen();
                                        }
                                    });
                                } else {
                                    dataSource.updateReadCountMinus(response.getData().getGroupId());
                                }
                                // Group details are fetched again whichever group the event named.
                                getGroupDetail();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener latestUpdateddata = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The payload is not read here; only the static flag decides whether joinChat runs.
            final JSONObject data = (JSONObject) args[0];
            if (isItemclicked) {
                isItemclicked = false;
            } else {
                joinChat();
            }
        }
    };

    private Emitter.Listener joinChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                // Any error-free join or code update leads to a fresh getGroupDetail request.
                if (data.getInt("error") == 0) {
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
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    getGroupDetail();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener sendMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    final SendMessage response = new Gson().fromJson(data.toString(), SendMessage.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Messages for other groups are ignored here. Ids are compared
                            // ignoring case.
                            if (response.getData().getGroupId().equalsIgnoreCase(groupID)) {
                                // storeChatDatabase runs asynchronously, so the emptiness check
                                // below sees listMessages before that task has finished.
                                new storeChatDatabase().execute(response);

                                if (listMessages.size() == 0) {
                                    lay_noData.setVisibility(View.VISIBLE);
                                    tv_tempData.setText(getString(R.string.no_messages));
                                    tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                                    ic_arrow.setVisibility(View.GONE);
                                } else {
                                    lay_noData.setVisibility(View.GONE);
                                }

                                joinChat();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //Broadcast receiver to receive response to sync latest messages... and refresh History
    private BroadcastReceiver synLatestChatReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0. RESULT_OK is -1, so an intent without a result code never
            // refreshes the list.
            int resultCode = intent.getIntExtra("resultCode", 0);

            if (resultCode == RESULT_OK) {
                new updateChatList().execute();
            }
        }
    };

    private Emitter.Listener setIsAdmin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                Log.e(TAG, "setIsAdmin Json :" + data.toString());
                if (data.getInt("error") == 0) {
                    final DeleteGroup response = new Gson().fromJson(data.toString(), DeleteGroup.class);
                    int error = Integer.parseInt(response.getError());
                    if (error == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // countMember must be a numeric string, or parseInt throws. The
                                // block applies when the member count exceeds the limit, or the
                                // limit is 1. For example, "5" members with limit 3 applies, limit
                                // 10 is ignored, and limit 1 always applies.
                                if (Integer.parseInt(countMember) > groupUserLimit || groupUserLimit == 1) {
                                    // Only admin changes aimed at the current user (chatHeader's
                                    // user id) change the view.
                                    if (response.getData().getUserId().equals(chatHeader.getUser_id()) && response.getData().getType().equalsIgnoreCase("removeAdmin")) {

                                        // In a limit-1 group the creator keeps the message view
                                        // after losing admin. Every other removeAdmin case hides
                                        // it.
                                        if (groupUserLimit == 1 && response.getData().getUserId().equals(chatHeader.getCreator())) {
                                            showMessageView();
                                        } else if (response.getData().getUserId().equals(chatHeader.getUser_id()) && chatHeader.getAdminStatus() == 1) {
                                            hideMessageView();
                                        } else {
                                            if (groupUserLimit == 1) {
                                                hideMessageView();
                                            } else {
                                                hideMessageView();
                                            }
                                        }
                                    } else if (response.getData().getUserId().equals(chatHeader.getUser_id()) && response.getData().getType().equalsIgnoreCase("addAdmin")) {
                                        // Gaining admin shows the message view, except in a
                                        // limit-1 group where the user is not the creator.
                                        if (groupUserLimit == 1 && response.getData().getUserId().equals(chatHeader.getCreator())) {
                                            showMessageView();
                                        } else if (response.getData().getUserId().equals(chatHeader.getUser_id()) && chatHeader.getAdminStatus() != 1) {
                                            if (groupUserLimit != 1) {
                                                showMessageView();
                                            } else {
                                                hideMessageView();
                                            }
                                        } else {
                                            if (groupUserLimit != 1) {
                                                showMessageView();
                                            } else {
                                                hideMessageView();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Marks the first message whose chat id matches (ignoring case) as not uploaded, refreshes
     * that row and scrolls to it. With no match, nothing changes.
     */
    private void failureUpload(SendMessage response) {
        for (int i = 0; i < listMessages.size(); i++) {
            if (response.getData().getId().equalsIgnoreCase(listMessages.get(i).getChatId())) {
                MessageChat messageChat = listMessages.get(i);
                messageChat.setUpload(false);
                listMessages.set(i, messageChat);
                adapter.notifyItemChanged(i);
                recyclerViewChat.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Builds a new MessageChat entirely from the server reply, marked downloaded and uploaded. It
     * replaces the whole matching entry. With no match, the list is left as it was and nothing is
     * appended.
     */
    private void successUpload(SendMessage response) {
        MessageChat messageChat = new MessageChat();
        messageChat.setGroupId(response.getData().getGroupId());
        messageChat.setSno(response.getData().getSno());
        messageChat.setChatId(response.getData().getId());
        messageChat.setUserId(response.getData().getUserId());
        messageChat.setMessage(response.getData().getMessage());
        messageChat.setMessageType(response.getData().getMessageType());
        messageChat.setCreatedAt(response.getData().getCreatedAt());
        messageChat.setNickname(response.getData().getNickname());
        messageChat.setUserImage(response.getData().getUserImage());
        messageChat.setMimeType(response.getData().getMimeType());
        messageChat.setThumbnailKey(response.getData().getThumbnailKey());
        messageChat.setLocalPath(response.getData().getLocalPath());
        messageChat.setReadCount(response.getData().getReadCount());
        messageChat.setDownload(true);
        messageChat.setUpload(true);
        for (int i = 0; i < listMessages.size(); i++) {
            if (response.getData().getId().equalsIgnoreCase(listMessages.get(i).getChatId())) {
                listMessages.set(i, messageChat);
                adapter.notifyItemChanged(i);
                recyclerViewChat.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * UploadService receives the file path and chat id under the "localFilePath" and "chatID"
     * extra keys.
     */
    private void uploadFileToServer(String LocalPAth, String chatId) {
        Intent uploadIntent = new Intent(StartChatActivity.this, UploadService.class);
        uploadIntent.putExtra("localFilePath", LocalPAth);
        uploadIntent.putExtra("chatID", chatId);
        startService(uploadIntent);
    }
}
