package com.brinovik.app.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.DeleteCode.DeleteCode;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeader;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.MessageDelete.MessageDelete;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.modification.models.ValidateCode.ValidateCode;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.views.ItemClickSupport;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Group chat screen: holds the chat state and reacts to socket events and
 * upload/download broadcasts for messages, group codes and members.
 */
public class StartChatActivity extends BaseActivity implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener, ConnectivityReceiver.OnNetworkAvailableListener {
    public static final String EXTRA_CODE_SHORT_TIME_LEFT = "short_code_availability";
    public static final String EXTRA_FIRST_TIME = "isFirstTime";
    public static final String EXTRA_ROOM_ID = "room_id";
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    private static final String TAG = StartChatActivity.class.getSimpleName();
    private static final int PARTICIPANTS_LIMIT = 512;
    public static float density;
    public static boolean isStartChatRoom = false;
    public static boolean isChatActivity = false;
    /**
     * Static, so the list is shared by every instance of this screen and outlives it;
     * uploadingReceiver walks it when told to.
     */
    public static ArrayList<MessageChat> localList = new ArrayList();
    private static boolean isItemclicked = false;
    private DatabaseHelper dataSource;
    private Socket mSocket;
    private PUser user;
    private boolean codeValidate, isResumed;
    private String userID;
    private boolean isSycChat;
    private Timer taskTimer;
    private String groupID;
    private String groupTitle;
    private String countMember;
    private String codeValid;
    private String codeDuration;
    private long shortCodeLeft;
    private StartChatActivity sInstance;
    private int selectedIndex = -1;
    private int pageCount = 1;
    private int limit = 10;
    private ImageView ic_arrow;
    private TextView tv_tempData;
    private boolean isRightClicked = false;
    private boolean isLoading;
    private boolean isLastPage;
    private double dayRemaining = 0;
    private int groupUserLimit = -1;
    private ArrayList<MessageChat> listMessages = new ArrayList();
    private RelativeLayout lay_noData;
    private MessageChatAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView icPlus;
    private ImageView icBack;
    private GroupDetail chatHeader;
    private ProgressDialog dialog;
    private Timer uiTimer;
    private boolean isCodeDeleteShareLayVisisble = false;
    private ImageView ic_info;
    private String codeValue;
    private CountDownTimer codeTimer;
    private RelativeLayout lay_OptionsBarContainer;
    private CountDownTimer timer;
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Swipe loads another page only when more pages exist and no load is running;
            // otherwise it goes straight to onItemsLoadComplete, so page requests never overlap or
            // run past the end.
            if (!isLastPage && !isLoading) {
                refreshItems();
            } else {
                onItemsLoadComplete();
            }
        }
    };
    BroadcastReceiver customDownloading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // RESULT_OK is -1, so the default 0 (RESULT_CANCELED) treats a missing resultCode as a
            // failure.
            int resultCode = intent.getIntExtra("resultCode", 0);
            final String groupId = intent.getStringExtra("GroupId");
            final String ChatId = intent.getStringExtra("ChatId");
            if (resultCode == RESULT_OK) {

                StartChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        // groupID is on the left, so a missing GroupId extra just fails the match;
                        // ChatId is on the left below and must be present once the group matches.
                        if (groupID.equalsIgnoreCase(groupId)) {
                            for (int i = 0; i < listMessages.size(); i++) {
                                if (ChatId.equalsIgnoreCase(listMessages.get(i).getChatId())) {
                                    MessageChat chat = listMessages.get(i);
                                    chat.setDownload(true);
                                    listMessages.set(i, chat);
                                    adapter.notifyItemChanged(i);
                                    // Only the first message with that chat id is marked
                                    // downloaded.
                                    break;
                                }

                            }
                        }
                    }
                });

            }
        }
    };
    private LinearLayout laySend, layCode, lay_25Users;
    private TextView tvGroupCode;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private String groupOwner;
    private View mActionBarView;
    private ImageView plus_img_view;
    private TextView many_users_text_view;
    private EditText etMessage;
    private ImageView icSend, icShareCode, icDeleteCode;
    private RecyclerView recyclerViewChat;
    private TextView tvMessage;
    private TextView tvRight;
    private BroadcastReceiver uploadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Same default as the download receiver: a missing resultCode is never RESULT_OK.
            int resultCode = intent.getIntExtra("resultCode", 0);
            if (resultCode == RESULT_OK) {
                // resultValue must be present, since equalsIgnoreCase is called on it.
                String resultValue = intent.getStringExtra("resultValue");
                // The value "localList" means the static localList is walked instead of parsing a
                // server reply; any other value must be JSON.
                if (resultValue.equalsIgnoreCase("localList")) {
                    try {
                        for (int i = 0; i < localList.size(); i++) {
                            int index = -1;
                            for (int j = 0; j < listMessages.size(); j++) {
                                // Matched by serial number. Each localList entry clears the upload
                                // flag of its first match and scrolls to it, so the view ends on
                                // the last matched entry.
                                if (localList.get(i).getSno().equalsIgnoreCase(listMessages.get(j).getSno())) {
                                    index = j;
                                    listMessages.get(index).setUpload(false);
                                    break;
                                }
                            }

                            if (index >= 0) {
                                adapter.notifyItemChanged(index);
                                recyclerViewChat.smoothScrollToPosition(index);
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(resultValue);
                        // Both outcomes deserialize the same SendMessage shape; error 0 counts as
                        // success and any other value as failure.
                        if (responseJson.getInt("error") == 0) {
                            SendMessage sendMessage = new Gson().fromJson(responseJson.toString(), SendMessage.class);
                            successUpload(sendMessage);
                        } else {
                            SendMessage sendMessage = new Gson().fromJson(responseJson.toString(), SendMessage.class);
                            failureUpload(sendMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    };
    private Emitter.Listener changeReadCount = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

            // Parsing happens on the calling socket thread; only the database write and the reload
            // are posted to the UI thread.
            JSONObject json = (JSONObject) args[0];
            try {
                if (json.getInt("error") == 0) {

                    final SendMessage sendMessage = new Gson().fromJson(json.toString(), SendMessage.class);
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            dataSource.updateReadCount(sendMessage.getData().getId(), sendMessage.getData().getReadCount());
                            reloadData();

                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener getCodeExpire = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            JSONObject json = (JSONObject) args[0];
            try {
                if (json.getInt("error") == 0) {
                    final ValidateCode response = new Gson().fromJson(json.toString(), ValidateCode.class);
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Second check on the deserialized error, which must be a numeric
                            // string.
                            if (Integer.parseInt(response.getError()) == 0) {
                                codeValidate = true;
                            }
                        }
                    });
                }
                // Runs on the socket thread whatever the error value, and may run before the
                // posted runnable has set codeValidate.
                getGroupDetail();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener deleteCode = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                Log.e("DelteCode Server", "Json :" + data.toString());
                if (data.getInt("error") == 0) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The error field is read again as a string inside the runnable;
                                // it must parse as an integer.
                                if (Integer.parseInt(data.getString("error")) == 0) {
                                    codeValidate = false;
                                    DeleteCode response = new Gson().fromJson(data.toString(), DeleteCode.class);
                                    codeValue = response.getData().getCode();
                                    tvRight.setVisibility(View.GONE);
                                    // The add button is shown only to the code's creator or a
                                    // group admin (admin status 1); ParseUser.getCurrentUser()
                                    // must be non-null here.
                                    if (response.getData().getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {

                                        icPlus.setVisibility(View.VISIBLE);
                                    } else {
                                        icPlus.setVisibility(View.GONE);
                                    }
                                    getGroupDetail();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener newMember = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            JSONObject json = (JSONObject) args[0];
            try {
                if (json.getInt("error") == 0) {
                    final GroupHeader response = new Gson().fromJson(json.toString(), GroupHeader.class);

                    if (Integer.parseInt(response.getError()) == 0) {
                        StartChatActivity.this.runOnUiThread(new Runnable() {
                            public void run() {

                                // Read counts are bumped for any group, but only the open group's
                                // list is reloaded.
                                if (groupID.equals(response.getData().getGroupId())) {
                                    dataSource.updateReadCountPlus(groupID);  // update read count
                                    reloadData();
                                } else {
                                    dataSource.updateReadCountPlus(response.getData().getGroupId());  // update read count
                                }
                            }
                        });
                        // groupOwner and codeValidate are written here on the socket thread, not
                        // the UI thread; only showBlankChatScreen is posted.
                        if (groupID.equals(response.getData().getGroupId())) {

                            groupOwner = response.getData().getCreator();
                            if (response.getData().getValid().equals("1")) {

                                codeValidate = true;
                            }
                            StartChatActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    showBlankChatScreen();
                                }
                            });


                        }
                        // Group detail is refetched for every successful new-member event,
                        // including those for other groups.
                        getGroupDetail();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getGroupLastMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // Only message, type, creation time and MIME type are copied into the
                            // last-message preview stored against chatHeader.
                            MessageDelete response = new Gson().fromJson(data.toString(), MessageDelete.class);
                            MessageChat lastMsg = new MessageChat();
                            lastMsg.setMessage(response.getData().getMessage());
                            lastMsg.setMessageType(response.getData().getMessageType());
                            lastMsg.setCreatedAt(response.getData().getCreatedAt());
                            lastMsg.setMimeType(response.getData().getMimeType());
                            dataSource.updateGroupLastMessage(chatHeader, lastMsg);


                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private int totalListSize;
    private Emitter.Listener removemember = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                JSONObject jobj = data.getJSONObject("data");
                final String currentGroupId = jobj.getString("group_id");
                final String user_id = jobj.getString("user_id");

                StartChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Acts only when both the group and the removed user match this screen and
                        // the signed-in user; other removals are ignored.
                        if (groupID.equalsIgnoreCase(currentGroupId) && userID.equalsIgnoreCase(user_id)) {

                            UIUtils.displayAlertMessageOne(StartChatActivity.this, getString(R.string.dialog_error_title), "You are not longer available in this group", getString(R.string.ok_text), new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The folder delete runs in the background and keeps going
                                    // after finish() below. CLEAR_TOP with NEW_TASK brings back an
                                    // existing GroupActivity instead of stacking a new one.
                                    new deleteFolder().execute();
                                    Intent intent = new Intent(StartChatActivity.this, GroupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }, true);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logged whether or not parsing worked; a missing data, group_id or user_id key lands
            // in the catch above and skips the alert.
            Log.e("GroupInfo removemember", "Json :" + data.toString());
        }
    };
    private Emitter.Listener removeMemberAdmin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                Log.e(TAG, "Json : removeMemberAdmin" + data.toString());
                if (data.getInt("error") == 0) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {


                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener deleteChatMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // Runs before the payload is parsed and for every delete event with
                            // error 0, whether or not a message is removed below.
                            lastGroupMessage();
                            MessageDelete response = new Gson().fromJson(data.toString(), MessageDelete.class);

                            // Deletion applies when the deleted flag is "1", or when it is "2" and
                            // the deleting user id is the current user's; any other combination
                            // leaves the database and list untouched.
                            if (response.getData().getIsDeleted().equals("1") || (response.getData().getDelUserId().equals(user.getObjectId()) && response.getData().getIsDeleted().equals("2"))) {
                                MessageChat chat = new MessageChat();
                                chat.setGroupId(response.getData().getGroupId());
                                chat.setSno(response.getData().getSno());
                                chat.setChatId(response.getData().getId());
                                chat.setUserId(response.getData().getUserId());
                                chat.setMessage(response.getData().getMessage());
                                chat.setMessageType(response.getData().getMessageType());
                                chat.setCreatedAt(response.getData().getCreatedAt());
                                chat.setThumbnailKey(response.getData().getThumbnailKey());
                                chat.setMimeType(response.getData().getMimeType());
                                // The local database row is removed even if the message is not in
                                // the loaded page of listMessages.
                                dataSource.deleteChat(chat);

                                int index = -1;
                                for (int i = 0; i < listMessages.size(); i++) {
                                    if (response.getData().getId().equals(listMessages.get(i).getChatId())) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index >= 0) {
                                    // Only messages of type "1" also have a downloaded file
                                    // removed from disk.
                                    if (response.getData().getMessageType().equalsIgnoreCase("1")) {
                                        if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                            String fileName = "";
                                            if (response.getData().getMessage() == null || response.getData().getMessage().equalsIgnoreCase("")) {
                                                // With no message text the name comes from the
                                                // thumbnail key. getNameWithoutExtension drops
                                                // directories and the extension, so
                                                // "thumbs/abcdefg.png" with MIME type "jpg" gives
                                                // "abcdefg.jpg".
                                                fileName = Files.getNameWithoutExtension(response.getData().getThumbnailKey()) + "." + response.getData().getMimeType();
                                                // Drops the first five characters, so "abcdefg.jpg"
                                                // becomes "fg.jpg"; the built name must be at least
                                                // five characters long or substring throws.
                                                fileName = fileName.substring(5);
                                            } else {
                                                // Same rule applied to the message text:
                                                // "docs/report.pdf" with MIME type "pdf" gives
                                                // "report.pdf".
                                                fileName = Files.getNameWithoutExtension(response.getData().getMessage()) + "." + response.getData().getMimeType();
                                            }

                                            // Wrapping the name in File and taking getName keeps
                                            // only the last path segment.
                                            File file = new File(fileName);
                                            deleteDownloadFile(response.getData().getGroupId(), file.getName());

                                        } else {

                                            // Without the permission, the file is removed only
                                            // from the callback once the user grants it; a refusal
                                            // leaves the file and shows a toast.
                                            Nammu.askForPermission(StartChatActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new PermissionCallback() {
                                                @Override
                                                public void permissionGranted() {
                                                    String fileName = "";
                                                    if (response.getData().getMessage() == null || response.getData().getMessage().equalsIgnoreCase("")) {
                                                        fileName = Files.getNameWithoutExtension(response.getData().getThumbnailKey()) + "." + response.getData().getMimeType();
                                                        fileName = fileName.substring(5);
                                                    } else {
                                                        fileName = Files.getNameWithoutExtension(response.getData().getMessage()) + "." + response.getData().getMimeType();
                                                    }
                                                    File file = new File(fileName);
                                                    deleteDownloadFile(response.getData().getGroupId(), file.getName());

                                                }

                                                @Override
                                                public void permissionRefused() {
                                                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                                                }
                                            });


                                        }
                                    }
                                    // The row leaves the list right away, while the file delete
                                    // above may still be waiting on the permission prompt.
                                    listMessages.remove(index);
                                    adapter.notifyDataSetChanged();
                                }


                                // When the last message goes, the empty state depends on member
                                // count and ownership; countMember must hold an integer string or
                                // parseInt throws.
                                if (listMessages.size() == 0) {
                                    lay_noData.setVisibility(View.VISIBLE);
                                    if (Integer.parseInt(countMember) > 1) {
                                        if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {   // owner of group
                                            // Only the owner of a group with more than one member
                                            // and a code of "-1" sees the no-code prompt and the
                                            // arrow.
                                            if (codeValid.equalsIgnoreCase("-1")) {
                                                tv_tempData.setText(getString(R.string.no_code));
                                                tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                                                ic_arrow.setVisibility(View.VISIBLE);
                                            } else {
                                                tv_tempData.setText(getString(R.string.no_messages));
                                                tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                                                ic_arrow.setVisibility(View.GONE);
                                            }

                                        } else {//other members
                                            tv_tempData.setText(getString(R.string.no_messages));
                                            tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                                            ic_arrow.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Single-member group: the owner is told there are no
                                        // members, everyone else that there are no messages.
                                        if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {   // owner of group
                                            tv_tempData.setText(getString(R.string.no_members));
                                            tv_tempData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                                            ic_arrow.setVisibility(View.GONE);
                                        } else {//other members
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
                    });

                } else if (data.getInt("error") == 1) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(getApplicationContext(), data.getString("message"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private ConnectivityReceiver netReceiver;

    private class deleteFolder extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected Void doInBackground(Void... params) {
            // A groupID of "42" gives "/Brinovik/.42"; the leading dot hides the folder on
            // Unix-like file systems.
            String deleteFolder = "/Brinovik/." + groupID;

            deleteFolder(deleteFolder);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Database cleanup starts only after the folder delete has finished, and it starts
            // from the UI thread.
            new updateDatabaseGroupDelete().execute();
        }
    }
}
