/*
 * Runs the chat screen of one group, whose id and header arrive in the launching intent. Messages
 * come from a per-user database and are kept current by socket events, by local broadcasts from
 * the upload, download and sync services, and by a paged chat-list request. Sending adds a row
 * under a clock-based temporary id and then emits it; the server's chatsend_v2 echo swaps in the
 * stored row and, for files, starts the upload. Most socket listeners are attached in onResume and
 * removed in onPause, and many events end in getGroupDetail, whose groupdetails reply redraws the
 * header and reloads the list.
 */
package com.brinovik.app.android.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kbeanie.multipicker.utils.FileUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseUser;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.DeleteCode.DeleteCode;
import com.brinovik.app.android.modification.models.DeleteGroup.DeleteGroup;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeader;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeaderData;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChatList;
import com.brinovik.app.android.modification.models.MessageDelete.MessageDelete;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.modification.models.ValidateCode.ValidateCode;
import com.brinovik.app.android.network.Preferences;
import com.brinovik.app.android.services.DownloadingService;
import com.brinovik.app.android.services.NotificationUtils;
import com.brinovik.app.android.services.SynLatestChatDataService;
import com.brinovik.app.android.services.UploadService;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.DialogResponse;
import com.brinovik.app.android.utils.StyleCallback;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.custom.ChatLayoutManager;
import com.brinovik.app.android.utils.custom.MyClipboardManager;
import com.brinovik.app.android.utils.views.ItemClickSupport;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONException;
import org.json.JSONObject;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Group chat screen: holds the chat state and reacts to socket events and
 * upload/download broadcasts for messages, group codes and members.
 *
 * Chat screen for one group. Socket listeners and a broadcast receiver keep the header, the
 * message list and the admin-dependent message view in step with the server.
 *
 * It shows the header with the group's code state, the message list,
 * the send bar, and a long-press options bar for a single message.
 */
public class StartChatActivity extends BaseActivity implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener, ConnectivityReceiver.OnNetworkAvailableListener {
    /**
     * Key of the remaining short-code availability. onCreate reads the same literal into
     * shortCodeLeft, and a value above zero sends code types other than "2" and "-1" into the
     * short-code branch of the header methods.
     */
    public static final String EXTRA_CODE_SHORT_TIME_LEFT = "short_code_availability";
    /**
     * Boolean extra read in initView; when it is true the new-room sound plays once while the
     * screen is built.
     */
    public static final String EXTRA_FIRST_TIME = "isFirstTime";
    /**
     * Extra holding the group id. onCreate copies it into groupID and into
     * Constants.CURRENT_GROUP, and every socket payload sent from this screen carries it.
     */
    public static final String EXTRA_ROOM_ID = "room_id";
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    private static final String TAG = StartChatActivity.class.getSimpleName();
    /**
     * Member-count ceiling compared with countMember after each header is drawn. Only users who
     * are not the group's creator lose the send bar because of it.
     */
    private static final int PARTICIPANTS_LIMIT = 512;
    /**
     * Static, set from the display density in onCreate so dp offsets can be turned into pixels,
     * e.g. -60 dp at density 2.0 becomes -120 px.
     */
    public static float density;
    /**
     * Set together with isChatActivity when a picked file is handled. onResume then reloads the
     * list from the database instead of clearing notifications and the launcher badge, and resets
     * both flags.
     */
    public static boolean isStartChatRoom = false;
    public static boolean isChatActivity = false;
    /**
     * Static list of messages whose file upload storeChatDatabase started. An upload broadcast
     * whose result is the literal "localList" is matched against these entries by serial number.
     */
    public static ArrayList<MessageChat> localList = new ArrayList();
    /**
     * Static flag set when a message row is opened. The next enableSocketFile run or
     * latestUpdateddata event clears it and skips one joinChat emit instead of sending it.
     */
    private static boolean isItemclicked = false;
    /**
     * Per-user database. It stays null when no user is signed in at creation, and later methods
     * dereference it without a check.
     */
    private DatabaseHelper dataSource;
    private Socket mSocket;
    private PUser user;
    /**
     * codeValidate follows the header's valid field ("1" sets it) and decides whether the header
     * shows the code label or the plus icon; isResumed is true between onResume and onPause and
     * feeds isOnScreen.
     */
    private boolean codeValidate, isResumed;
    private String userID;
    /**
     * Set in onPause so the next onResume starts the sync service once; cleared when a picked file
     * comes back, so that resume does not sync.
     */
    private boolean isSycChat;
    /**
     * Timer from clear25Code. It is cancelled in onPause and before a manual code delete, so a
     * pending clear does not fire after those points.
     */
    private Timer taskTimer;
    private String groupID;
    private String groupTitle;
    /**
     * Member count as a string from the last header. It is parsed with Integer.parseInt wherever
     * it is compared, so it must stay numeric.
     */
    private String countMember = "0";
    /**
     * The header's valid field. For the owner of a group with more than one member and no
     * messages, "-1" selects the no-code hint with the arrow.
     */
    private String codeValid;
    private String codeDuration;
    /**
     * Availability left for a short code, read from the intent in onCreate and never changed
     * afterwards on this screen.
     */
    private long shortCodeLeft;
    /**
     * Points at this activity; set in onCreate and used as the context of the delete-code dialog.
     */
    private StartChatActivity sInstance;
    /**
     * Position of the last long-pressed row, -1 before any. The options bar actions read
     * listMessages at this index when tapped.
     */
    private int selectedIndex = -1;
    /**
     * Page asked of the chat-list endpoint. The database loaders set it to stored rows divided by
     * limit, plus one: 25 rows with limit 10 give 25 / 10 = 2, then 3.
     */
    private int pageCount = 1;
    private int limit = 10;
    private ImageView ic_arrow;
    private TextView tv_noData;
    /**
     * Set when the header's right label is tapped. While it is true, the layout listener added by
     * scrolRecycleListData and the focus listener do not scroll to the end; losing focus in the
     * message field clears it.
     */
    private boolean isRightClicked = false;
    /**
     * Guards for swipe refresh: a page is requested only while neither is set. addChatDatabase and
     * loadChatData set them from the server's total list size or an empty page.
     */
    private boolean isLoading;
    private boolean isLastPage;
    /**
     * Fractional days since the code date, written only by setRemaingTime. At 5 or more the header
     * methods hide the code controls for ordinary members.
     */
    private double codeElapsedDays = 0;
    /**
     * Member limit from the last header, -1 until a header supplies a value other than -1.
     * handleViewForDifferentGroupLimit compares countMember with it.
     */
    private int groupUserLimit = -1;
    /**
     * Backing list of the adapter, handed over by reference in initView. After each change the
     * adapter must be notified, and the loaders keep it sorted by serial number.
     */
    private ArrayList<MessageChat> listMessages = new ArrayList();
    private RelativeLayout lay_noData;
    private MessageChatAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView icPlus;
    private ImageView icBack;
    private GroupDetail chatHeader;
    private ProgressDialog dialog;
    /**
     * Timer that hides the code strip; a tap on the strip or closeKeyboard cancels it.
     */
    private Timer uiTimer;
    /**
     * Flipped by each tap on the code text, which shows or hides the share and delete icons.
     */
    private boolean isCodeDeleteShareLayVisisble = false;
    private ImageView ic_info;
    /**
     * Current group code. The header methods treat "-1" as having no code, which brings back the
     * plus icon for those allowed to see it.
     */
    private String codeValue;
    /**
     * Countdown shown during the code's last day. It is cancelled before being replaced, in onStop
     * and before a manual code delete.
     */
    private CountDownTimer codeTimer;
    private RelativeLayout lay_OptionsBarContainer;
    //countdown timer
    private CountDownTimer timer;
    /**
     * Pull-to-refresh asks for the next page only when more pages may exist and no request is
     * running; otherwise it only stops the spinner.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (!isLastPage && !isLoading) {
                refreshItems();
            } else {
                onItemsLoadComplete();
            }
        }
    };
    /**
     * Listens for DownloadingService results. It is registered in onResume and unregistered in
     * onPause and onDestroy.
     */
    BroadcastReceiver downloadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only RESULT_OK is acted on; a missing resultCode extra counts as cancelled.
            int resultCode = intent.getIntExtra("resultCode", RESULT_CANCELED);
            final String groupId = intent.getStringExtra("GroupId");
            final String ChatId = intent.getStringExtra("ChatId");
            if (resultCode == RESULT_OK) {

                StartChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        // Downloads for other groups are ignored. For this group the first row
                        // with the same chat id is marked downloaded and only that row is redrawn.
                        if (groupID.equalsIgnoreCase(groupId)) {
                            for (int i = 0; i < listMessages.size(); i++) {
                                if (ChatId.equalsIgnoreCase(listMessages.get(i).getChatId())) {
                                    MessageChat chat = listMessages.get(i);
                                    chat.setDownload(true);
                                    listMessages.set(i, chat);
                                    adapter.notifyItemChanged(i);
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
    /**
     * Listens for UploadService results. The resultValue extra is either the literal "localList"
     * or a JSON answer from the server.
     */
    private BroadcastReceiver uploadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int resultCode = intent.getIntExtra("resultCode", RESULT_CANCELED);
            if (resultCode == RESULT_OK) {
                String resultValue = intent.getStringExtra("resultValue");
                // Each entry of the static localList is looked up in the shown list by serial
                // number; a match has its upload flag cleared and is redrawn and scrolled to.
                // Entries without a shown row are skipped.
                if (resultValue.equalsIgnoreCase("localList")) {
                    try {
                        for (int i = 0; i < localList.size(); i++) {
                            int index = -1;
                            for (int j = 0; j < listMessages.size(); j++) {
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
                    // A JSON answer with error 0 goes to successUpload and any other error value
                    // to failureUpload; both are mapped with Gson into SendMessage and matched to
                    // a row by chat id.
                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(resultValue);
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
    /**
     * Handles "setchangeReadCountV2": stores the chat's new read count in the database and
     * rebuilds the shown list from it. Socket callbacks arrive on the socket's own thread, so the
     * work is posted to the UI thread.
     */
    private Emitter.Listener changeReadCount = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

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
    /**
     * Handles "checkcode". With error 0 codeValidate becomes true on the UI thread. getGroupDetail
     * is emitted for any error value that parses, so a fresh groupdetails answer redraws the
     * header either way.
     */
    private Emitter.Listener getCodeExpire = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            JSONObject json = (JSONObject) args[0];
            try {
                if (json.getInt("error") == 0) {
                    final ValidateCode response = new Gson().fromJson(json.toString(), ValidateCode.class);
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Integer.parseInt(response.getError()) == 0) {
                                codeValidate = true;
                            }
                        }
                    });
                }
                getGroupDetail();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Handles "deletecode", the reply to clearRoomCode: the code becomes invalid, codeValue takes
     * the code the server sends back, the timer label hides, and the plus icon shows only to the
     * creator or an admin before details are requested again.
     */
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
                                if (Integer.parseInt(data.getString("error")) == 0) {
                                    codeValidate = false;
                                    DeleteCode response = new Gson().fromJson(data.toString(), DeleteCode.class);
                                    codeValue = response.getData().getCode();
                                    tvRight.setVisibility(View.GONE);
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
    /**
     * Handles "newmember". The read count of whichever group the event names goes up by one in the
     * database; only for this group is the list reloaded, the owner and code validity updated and
     * the empty-list hint refreshed.
     */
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

                                if (groupID.equals(response.getData().getGroupId())) {
                                    dataSource.updateReadCountPlus(groupID);  // update read count
                                    reloadData();
                                } else {
                                    dataSource.updateReadCountPlus(response.getData().getGroupId());  // update read count
                                }
                            }
                        });
                        // This part runs on the socket thread, writing groupOwner and codeValidate
                        // before showBlankChatScreen reads groupOwner on the UI thread. A valid
                        // value other than "1" leaves codeValidate as it was.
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
                        // Requested for every member event with error 0, including those naming
                        // other groups; the reply refreshes this group's header and list.
                        getGroupDetail();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "setMyLastMsgV2", the reply to lastGroupMessage: text, type, time and mime type are
     * copied into a bare MessageChat and stored as the group's last message through chatHeader.
     */
    private Emitter.Listener getGroupLastMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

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
    /**
     * Handles "removemember". An alert appears only when both the group id and the removed user id
     * match this screen; its OK button starts the folder delete, then opens GroupActivity with a
     * cleared back stack and finishes.
     */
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
                        // Both ids are compared without regard to case. A payload without data,
                        // group_id or user_id throws and is only logged.
                        if (groupID.equalsIgnoreCase(currentGroupId) && userID.equalsIgnoreCase(user_id)) {

                            UIUtils.displayAlertMessageOne(StartChatActivity.this, getString(R.string.dialog_error_title), "You are not longer available in this group", getString(R.string.ok_text), new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialog, int which) {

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
    /**
     * Handles "deletechatV2", the reply to deleteChatMessage. With error 0 the group's last
     * message is requested again and, when the delete applies to this user, the chat is removed
     * from the database, its files from disk and its row from the list.
     */
    private Emitter.Listener deleteChatMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    StartChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            lastGroupMessage();
                            MessageDelete response = new Gson().fromJson(data.toString(), MessageDelete.class);

                            // The delete applies when isDeleted is "1", or when it is "2" and the
                            // deleting user is the current user; otherwise only the last-message
                            // request above runs.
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
                                dataSource.deleteChat(chat);

                                int index = -1;
                                for (int i = 0; i < listMessages.size(); i++) {
                                    if (response.getData().getId().equals(listMessages.get(i).getChatId())) {
                                        index = i;
                                        break;
                                    }
                                }
                                // A row is only touched when a shown message has the same chat id.
                                // For file messages (type "1") the local copies are deleted first,
                                // asking for storage access if it is missing.
                                if (index >= 0) {
                                    if (response.getData().getMessageType().equalsIgnoreCase("1")) {
                                        if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                            // Without a message text the name comes from the
                                            // thumbnail key: a key named "64*64chat_send_7.jpg"
                                            // with mime type "pdf" gives "64*64chat_send_7.pdf",
                                            // and dropping five characters gives
                                            // "chat_send_7.pdf", removing the same five-character
                                            // prefix sendPdfDocFile puts on thumb_name.
                                            String fileName = "";
                                            if (response.getData().getMessage() == null || response.getData().getMessage().equalsIgnoreCase("")) {
                                                fileName = Files.getNameWithoutExtension(response.getData().getThumbnailKey()) + "." + response.getData().getMimeType();
                                                fileName = fileName.substring(5);
                                            } else {
                                                fileName = Files.getNameWithoutExtension(response.getData().getMessage()) + "." + response.getData().getMimeType();
                                            }

                                            // Wrapping in File and taking getName keeps only the
                                            // last path segment, which deleteDownloadFile looks
                                            // for in both the received and the Sent folder.
                                            File file = new File(fileName);
                                            deleteDownloadFile(response.getData().getGroupId(), file.getName());

                                        } else {

                                            Nammu.askForPermission(StartChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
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
                                    // The whole list is redrawn because the rows after the removed
                                    // one all move up by one position.
                                    listMessages.remove(index);
                                    adapter.notifyDataSetChanged();
                                }


                                // The empty-list hint repeats showBlankChatScreen: with more than
                                // one member the owner sees the no-code hint and arrow when
                                // codeValid is "-1"; with one member the owner sees the no-members
                                // hint; everyone else sees no-messages.
                                if (listMessages.size() == 0) {
                                    lay_noData.setVisibility(View.VISIBLE);
                                    if (Integer.parseInt(countMember) > 1) {
                                        if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {   // owner of group
                                            if (codeValid.equalsIgnoreCase("-1")) {
                                                tv_noData.setText(getString(R.string.no_code));
                                                tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                                                ic_arrow.setVisibility(View.VISIBLE);
                                            } else {
                                                tv_noData.setText(getString(R.string.no_messages));
                                                tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                                                ic_arrow.setVisibility(View.GONE);
                                            }

                                        } else {//other members
                                            tv_noData.setText(getString(R.string.no_messages));
                                            tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                                            ic_arrow.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {   // owner of group
                                            tv_noData.setText(getString(R.string.no_members));
                                            tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                                            ic_arrow.setVisibility(View.GONE);
                                        } else {//other members
                                            tv_noData.setText(getString(R.string.no_messages));
                                            tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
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

    /**
     * Background task that removes this group's hidden media folder and then hands over to
     * updateDatabaseGroupDelete, which drops the group from the database and leaves the screen.
     */
    private class deleteFolder extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected Void doInBackground(Void... params) {
            // A groupID of "42" gives "/Brinovik/.42"; the leading dot hides the folder on
            // Unix-like file systems.
            String groupFolder = "/Brinovik/." + groupID;

            deleteFolder(groupFolder);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns; the chained task clears the
            // group's rows and returns to the group list.
            super.onPostExecute(result);
            new updateDatabaseGroupDelete().execute();
        }
    }

    /**
     * Handles "groupdetails", the reply to getGroupDetail and the end of most event chains. A copy
     * of the header with zero unread messages becomes chatHeader and is saved; then the header is
     * redrawn, a type "1" code may be scheduled for clearing, and the list reloads.
     */
    private Emitter.Listener groupDetails = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                Log.e(TAG, "Json : GroupDetail From Server" + data.toString());
                if (data.getInt("error") == 0) {
                    final GroupHeader response = new Gson().fromJson(data.toString(), GroupHeader.class);
                    if (Integer.parseInt(response.getError()) == 0) {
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
                                groupdetail.setUnreadMsg("0");
                                // chatHeader is replaced before setGroupHeader runs, because
                                // setGroupHeader reads its admin status.
                                chatHeader = groupdetail;
                                dataSource.updateGroup(groupdetail);
                                groupOwner = response.getData().getCreator();

                                // Only "1" and "-1" change codeValidate; any other valid value
                                // keeps the previous state.
                                if (response.getData().getValid().equals("1")) {
                                    codeValidate = true;
                                } else if (response.getData().getValid().equals("-1")) {
                                    codeValidate = false;
                                }
                                // Already on the UI thread, so runOnUiThread inside setGroupHeader
                                // runs its body at once, before clear25Code and reloadData.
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
     * Handles "groupdelete". When the deleted group is this one an alert names it; OK starts the
     * folder delete, which chains into removing the group from the database and returning to
     * GroupActivity.
     */
    private Emitter.Listener groupDelete = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    final DeleteGroup response = new Gson().fromJson(data.toString(), DeleteGroup.class);
                    if (Integer.parseInt(response.getError()) == 0) {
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

    /**
     * Handles "exitroom". The whole body runs on the UI thread, so the nested runOnUiThread calls
     * run at once. For this group the read count drops by one and the list reloads; if the leaver
     * is the current user, a kick-off alert offers the folder delete.
     */
    private Emitter.Listener leftGroup = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data.getInt("error") == 0) {
                            final GroupHeader response = new Gson().fromJson(data.toString(), GroupHeader.class);
                            if (Integer.parseInt(response.getError()) == 0) {
                                if (groupID.equalsIgnoreCase(response.getData().getGroupId())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dataSource.updateReadCountMinus(groupID);
                                            reloadData();
                                        }
                                    });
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
                                    // Events for other groups only lower that group's stored read
                                    // count; getGroupDetail still runs in both cases.
                                    dataSource.updateReadCountMinus(response.getData().getGroupId());
                                }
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

    /**
     * Handles "latestUpdateddata": rejoins the chat unless a row was just opened, in which case
     * the flag is cleared and this one event is skipped.
     */
    private Emitter.Listener latestUpdateddata = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            if (isItemclicked) {
                isItemclicked = false;
            } else {
                joinChat();
            }
        }
    };

    /**
     * Handles "joinchat", the reply to joinChat(). With error 0 the group details are requested,
     * and their answer redraws the header and reloads the list.
     */
    private Emitter.Listener joinChat = new Emitter.Listener() {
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

    /**
     * Handles "updatecode": a successful code change only triggers a fresh details request, which
     * redraws the header.
     */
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

    /**
     * Handles "chatsend_v2", the server's echo of each new message. Messages for other groups are
     * ignored; for this group storeChatDatabase stores or swaps the row, and joinChat is emitted
     * again.
     */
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
                            if (response.getData().getGroupId().equalsIgnoreCase(groupID)) {
                                new storeChatDatabase().execute(response);

                                // storeChatDatabase runs asynchronously, so this check may see the
                                // list before the new row has been added.
                                if (listMessages.size() == 0) {
                                    lay_noData.setVisibility(View.VISIBLE);
                                    tv_noData.setText(getString(R.string.no_messages));
                                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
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
            // A successful sync rebuilds the list from the database through updateChatList.
            int resultCode = intent.getIntExtra("resultCode", RESULT_CANCELED);

            if (resultCode == RESULT_OK) {
                new updateChatList().execute();
            }
        }
    };

    /**
     * Handles "setIsAdmin", acting only while the group is over its member limit or the limit is
     * 1. For this user, removeAdmin keeps the send bar only for the creator of a limit-1 group and
     * hides it otherwise; addAdmin shows it, except for a non-creator in a limit-1 group.
     */
    private Emitter.Listener setIsAdmin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                Log.e(TAG, "setIsAdmin Json :" + data.toString());
                if (data.getInt("error") == 0) {
                    final DeleteGroup response = new Gson().fromJson(data.toString(), DeleteGroup.class);
                    if (Integer.parseInt(response.getError()) == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Events about other users change nothing, since both inner
                                // branches need the event's user id to equal this user's id in
                                // chatHeader.
                                if (Integer.parseInt(countMember) > groupUserLimit || groupUserLimit == 1) {
                                    if (response.getData().getUserId().equals(chatHeader.getUser_id()) && response.getData().getType().equalsIgnoreCase("removeAdmin")) {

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
     * Clears the upload flag on the first row with the failed message's chat id, redraws it and
     * scrolls to it; when no row matches, nothing changes.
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
     * Builds a fresh row from the server's answer with both transfer flags set and puts it in
     * place of the first row with the same chat id. If no row matches, the answer is dropped.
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
     * Hands the file to UploadService with its path and chat id; the outcome comes back as a
     * broadcast to uploadingReceiver.
     */
    private void uploadFileToServer(String localPath, String chatId) {
        Intent uploadIntent = new Intent(StartChatActivity.this, UploadService.class);
        uploadIntent.putExtra("localFilePath", localPath);
        uploadIntent.putExtra("chatID", chatId);
        startService(uploadIntent);
    }

    /**
     * Redraws the header from a server header on the UI thread. Later blocks overwrite visibility
     * set by earlier ones, so the order of the blocks decides what is finally shown.
     */
    private void setGroupHeader(final GroupHeaderData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These fields feed the blank-screen and limit checks. A null member count and a
                // limit of -1 keep the previous values.
                groupTitle = data.getTitle();
                tvTitle.setText(data.getTitle());
                if (data.getMemberCount() != null)
                    tvSubtitle.setText(data.getMemberCount());

                if (data.getMemberCount() != null) {
                    countMember = data.getMemberCount();
                }

                if (data.getGroupUserLimit() != -1) {
                    groupUserLimit = data.getGroupUserLimit();
                }

                codeValue = data.getCode();
                codeValid = data.getValid();

                // First pass: the plus icon is only for the creator or an admin, and the right
                // label shows for code type "2".
                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }

                } else {
                    icPlus.setVisibility(View.VISIBLE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                }

                // codeValidate overrides that pass: a valid code hides the plus icon and, for type
                // "2", starts the remaining-time label; an invalid one shows the plus icon and
                // stops any running countdown.
                if (codeValidate) {
                    tvRight.setVisibility(View.VISIBLE);
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        setRemaingTime(data.getCodeDate());
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                } else {
                    tvRight.setVisibility(View.GONE);
                    icPlus.setVisibility(View.VISIBLE);

                    if (codeTimer != null) {
                        Log.e("DEBUG", "Cancel Timer");
                        codeTimer.cancel();
                        codeTimer = null;
                        Runtime.getRuntime().gc();
                    }
                }

                // Code type decides the final state: "2" and "-1" are handled directly, and any
                // other type goes through the short-code window or, after it, the type "1" case.
                // Branches that have a code write it into the code text; the strip itself appears
                // only through showCodeLayout.
                if (data.getCodeType().equals("2")) {
                    if (!data.getCode().equals("-1")) {
                        layCode.setVisibility(View.GONE);
                        tvGroupCode.setText(codeValue);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.VISIBLE);
                        tvRight.setVisibility(View.GONE);
                    }

                    // Only the creator or an admin may delete a type "2" code.
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icDeleteCode.setVisibility(View.GONE);
                    } else {
                        icDeleteCode.setVisibility(View.VISIBLE);
                    }
                } else if (data.getCodeType().equalsIgnoreCase("-1")) {
                    layCode.setVisibility(View.GONE);
                    tvRight.setVisibility(View.GONE);
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icPlus.setVisibility(View.GONE);
                    } else {
                        icPlus.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With short-code time left and a code present, the code text is filled and
                    // the delete icon shown to the creator or an admin; without a code the plus
                    // icon comes back.
                    if (shortCodeLeft > 0) {
                        if (!codeValue.equals("-1")) {
                            layCode.setVisibility(View.GONE);
                            tvGroupCode.setText(codeValue);
                            icPlus.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                icDeleteCode.setVisibility(View.GONE);
                            } else {
                                icDeleteCode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layCode.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            icPlus.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // After the short window, no code means the plus icon for the creator or
                        // an admin only; an existing code is filled in only for type "1".
                        if (codeValue.equals("-1")) {
                            tvRight.setVisibility(View.GONE);
                            if (data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                                icPlus.setVisibility(View.VISIBLE);
                            } else {
                                icPlus.setVisibility(View.GONE);
                            }
                        } else {

                            if (data.getCodeType().equals("1")) {
                                layCode.setVisibility(View.GONE);
                                tvGroupCode.setText(codeValue);
                                icPlus.setVisibility(View.GONE);
                                tvRight.setVisibility(View.GONE);
                                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                    icDeleteCode.setVisibility(View.GONE);
                                } else {
                                    icDeleteCode.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                // codeElapsedDays is only refreshed by setRemaingTime, so for other code types it
                // still holds the value from an earlier header.
                if (codeElapsedDays >= 5) {
                    // From five days on, ordinary members lose the code strip and plus icon and
                    // keep the right label; the creator and admins are unaffected.
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    }
                }

                // countMember must be a numeric string. If no header has supplied a member count
                // yet, it still holds its starting "0". Above 512
                // members, non-creators lose the send bar and see the banner.
                if (Integer.parseInt(countMember) > PARTICIPANTS_LIMIT && !data.getCreator().equals(user.getObjectId())) {
                    laySend.setVisibility(View.GONE);
                    findViewById(R.id.v_shadow).setVisibility(View.GONE);
                    lay_25Users.setVisibility(View.VISIBLE);
                    // The banner hides itself after 6000 ms if the screen is still resumed; the
                    // task cancels its own Timer, so the timer thread ends after that one run.
                    Timer myTimer = new Timer();
                    TimerTask myTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOnScreen()) {
                                        lay_25Users.setVisibility(View.GONE);
                                    }
                                }
                            });
                            myTimer.cancel();
                        }
                    };
                    myTimer.schedule(myTask, 6000);
                } else if (!data.getCreator().equals(user.getObjectId()) && laySend.getVisibility() == View.GONE) {
                    laySend.setVisibility(View.VISIBLE);
                    findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
                    lay_25Users.setVisibility(View.GONE);
                }
                // Runs last, so its show or hide of the send bar overrides the result of the
                // ceiling check above.
                handleViewForDifferentGroupLimit(data.getCreator());
            }
        });
    }

    /**
     * Deletes the folder formed by appending groupFolder directly to the public Pictures path, so
     * groupFolder must begin with a slash. Without write access it asks first and deletes in the
     * grant callback; a refusal only shows a toast.
     */
    public void deleteFolder(String groupFolder) {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            final String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + groupFolder;
            File imagesFolder = new File(folderPath);
            deleteRecursive(imagesFolder);
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            Nammu.askForPermission(StartChatActivity.this, permissions, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    final String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + groupFolder;
                    File imagesFolder = new File(folderPath);
                    deleteRecursive(imagesFolder);
                }

                @Override
                public void permissionRefused() {
                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a non-empty
     * directory. Failed deletes are not reported.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    /**
     * Applies only to the creator and code type "1". More than 25000 ms after the code date, the
     * code is cleared at once. Otherwise clearRoomCode runs on the Timer's background thread once
     * the rest of the 25000 ms has passed.
     */
    public void clear25Code(GroupHeader groupHeader) {
        if (groupHeader.getData().getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && groupHeader.getData().getCodeType().equals("1")) {
            // Age of the code in milliseconds, positive once the code date has passed.
            long elapsedMillis = getCodeAgeMillis(groupHeader.getData().getCodeDate());
            if (elapsedMillis > 25000) {
                clearRoomCode();
            } else {
                taskTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        StartChatActivity.this.clearRoomCode();
                    }
                };
                // Waits out the rest of the 25000 ms: a code made 10000 ms ago is cleared after
                // 15000 ms. This branch only runs for ages up to 25000, so the delay is never
                // negative.
                taskTimer.schedule(task, 25000 - elapsedMillis);
            }
        }
    }

    /**
     * The time elapsed from codeDate to now, in milliseconds. The result is positive for past
     * dates.
     */
    public long getCodeAgeMillis(String codeDate) {

        // Both steps use the same pattern. SimpleDateFormat reads the quoted 'Z' as a literal
        // letter, so the text is interpreted in the device's default time zone.
        String dataFormatString = Utils.getDateFrom(codeDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Date date = null;
        try {
            date = readFormat.parse(dataFormatString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar currentTime = Calendar.getInstance();
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(date);

        // Now minus the code date, in milliseconds.
        return currentTime.getTimeInMillis() - dateTime.getTimeInMillis();
    }

    private void setHeader(final GroupHeaderData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupTitle = data.getTitle();
                tvTitle.setText(data.getTitle());
                if (data.getMemberCount() != null)
                    tvSubtitle.setText(data.getMemberCount());

                if (data.getMemberCount() != null) {
                    countMember = data.getMemberCount();
                }

                if (data.getGroupUserLimit() != -1) {
                    groupUserLimit = data.getGroupUserLimit();
                }

                codeValue = data.getCode();
                codeValid = data.getValid();

                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }

                } else {
                    icPlus.setVisibility(View.VISIBLE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                }

                if (codeValidate) {
                    tvRight.setVisibility(View.VISIBLE);
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        setRemaingTime(data.getCodeDate());
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                } else {
                    tvRight.setVisibility(View.GONE);
                    icPlus.setVisibility(View.VISIBLE);
                }

                if (data.getCodeType().equals("2")) {
                    if (!data.getCode().equals("-1")) {
                        layCode.setVisibility(View.GONE);
                        tvGroupCode.setText(codeValue);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.VISIBLE);
                        tvRight.setVisibility(View.GONE);
                    }

                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icDeleteCode.setVisibility(View.GONE);
                    } else {
                        icDeleteCode.setVisibility(View.VISIBLE);
                    }
                } else if (data.getCodeType().equalsIgnoreCase("-1")) {
                    layCode.setVisibility(View.GONE);
                    tvRight.setVisibility(View.GONE);
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icPlus.setVisibility(View.GONE);
                    } else {
                        icPlus.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shortCodeLeft > 0) {
                        if (!codeValue.equals("-1")) {
                            layCode.setVisibility(View.GONE);
                            tvGroupCode.setText(codeValue);
                            icPlus.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                icDeleteCode.setVisibility(View.GONE);
                            } else {
                                icDeleteCode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layCode.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            icPlus.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (codeValue.equals("-1")) {
                            tvRight.setVisibility(View.GONE);
                            if (data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                                icPlus.setVisibility(View.VISIBLE);
                            } else {
                                icPlus.setVisibility(View.GONE);
                            }
                        } else {

                            if (data.getCodeType().equals("1")) {
                                layCode.setVisibility(View.GONE);
                                tvGroupCode.setText(codeValue);
                                icPlus.setVisibility(View.GONE);
                                tvRight.setVisibility(View.GONE);
                                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                    icDeleteCode.setVisibility(View.GONE);
                                } else {
                                    icDeleteCode.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                if (codeElapsedDays >= 5) {
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    }
                }

                if (Integer.parseInt(countMember) > PARTICIPANTS_LIMIT && !data.getCreator().equals(user.getObjectId())) {
                    laySend.setVisibility(View.GONE);
                    findViewById(R.id.v_shadow).setVisibility(View.GONE);
                    lay_25Users.setVisibility(View.VISIBLE);
                    Timer myTimer = new Timer();
                    TimerTask myTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOnScreen()) {
                                        lay_25Users.setVisibility(View.GONE);
                                    }
                                }
                            });
                            myTimer.cancel();
                        }
                    };
                    myTimer.schedule(myTask, 6000);
                } else if (!data.getCreator().equals(user.getObjectId()) && laySend.getVisibility() == View.GONE) {
                    laySend.setVisibility(View.VISIBLE);
                    findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
                    lay_25Users.setVisibility(View.GONE);
                }
                handleViewForDifferentGroupLimit(data.getCreator());
            }
        });
    }

    /**
     * diff is in milliseconds, and dividing by DAY_IN_MILLIS turns it into days, which are kept in
     * codeElapsedDays.
     */
    private void setRemaingTime(String codeDate) {
        String dataFormatString = Utils.getDateFrom(codeDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Date date = null;
        try {
            date = readFormat.parse(dataFormatString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Milliseconds from the code date to now.
        long diff = Utils.getElapsedMillis(date);

        double elapsedDays = ((double) diff / DateUtils.DAY_IN_MILLIS);
        codeElapsedDays = elapsedDays;
        // Under four days the label shows whole days left out of five: 2.7 days elapsed gives days
        // = 2 and "3" in day_left_label. Any running countdown is cancelled before the label is
        // set.
        if (elapsedDays < 4) {
            int days = 0;
            if (elapsedDays < 1)
                days = 0;
            else if (elapsedDays >= 1 && elapsedDays < 2) {
                days = 1;
            } else if (elapsedDays >= 2 && elapsedDays < 3) {
                days = 2;
            } else if (elapsedDays >= 3 && elapsedDays < 4) {
                days = 3;
            }

            if (codeTimer != null) {
                Log.e("DEBUG", "Cancel Timer");
                codeTimer.cancel();
                codeTimer = null;
                Runtime.getRuntime().gc();
            }

            codeDuration = getString(R.string.day_left_label, String.valueOf(5 - days));
            Log.e("DEBUG", "Chat Duration : " + codeDuration);
            tvRight.setText(codeDuration);

        } else if (elapsedDays >= 4) {

            // One day minus the time past day four, which is five days minus the elapsed time:
            // 4.25 days elapsed leaves 0.75 days, 64,800,000 ms. A code five or more days old
            // gives zero or less, and CountDownTimer.start then calls onFinish at once.
            long leftTime = (1 * DateUtils.DAY_IN_MILLIS) - (Utils.getElapsedMillis(date) - (4 * DateUtils.DAY_IN_MILLIS));

            if (codeTimer != null) {
                Log.e("DEBUG", "Cancel Timer");
                codeTimer.cancel();
                codeTimer = null;
                Runtime.getRuntime().gc();
            }

            // Ticks every 1000 ms on the thread that created it, here the UI thread, rewriting the
            // right label.
            codeTimer = new CountDownTimer(leftTime, 1000) {
                public void onTick(long millisUntilFinished) {
                    // leftTime is under one day, so hours % 24 never wraps. The formatted string
                    // is the remaining-time label.
                    int seconds = (int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS) % 60;
                    int minutes = (int) ((millisUntilFinished / DateUtils.MINUTE_IN_MILLIS) % 60);
                    int hours = (int) ((millisUntilFinished / DateUtils.HOUR_IN_MILLIS) % 24);
                    String duration = String.format("%02d : %02d : %02d ", hours, minutes, seconds);
                    Log.e("DEBUG", "Chat Duration : " + duration);
                    tvRight.setText(duration);
                }

                // When the countdown ends, the creator or an admin emits deleteCode; other members
                // emit nothing. Nothing is sent when the socket field is null.
                public void onFinish() {
                    if (mSocket != null) {
                        if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                            clearRoomCode();
                        }
                    }
                }
            };
            codeTimer.start();


        } else if (elapsedDays >= 5) {
            if (mSocket != null) {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                    clearRoomCode();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

	/**
	 * Callbacks that StyleCallback calls for the bold and italic actions of the message field's
	 * selection menu; initView supplies the implementation.
	 */
	public interface OnFontCustomize {
		void onClickBold();

		void onClickItalic();
	}

	/**
	 * Builds the screen in a fixed order: identity, network watcher and intent extras first, then
	 * the views, then the header (which writes to those views), the socket, and finally the stored
	 * messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		Utils.trackScreen(ByTextoApplication.getAppInstance(),getString(R.string.StartChatActivity));
		
		sInstance =this;
		user = (PUser) ParseUser.getCurrentUser();
        // Network changes arrive in onNetworkAvailable and onNetworkUnavailable; the receiver is
        // unbound in onDestroy.
        netReceiver = new ConnectivityReceiver(this);
        netReceiver.bind(StartChatActivity.this);
        netReceiver.setOnNetworkAvailableListener(this);
        density = getResources().getDisplayMetrics().density;

        // The launching intent must carry extras. The room id is used by every request, and
        // GROUP_CODE is the code handed to the adapter in initView.
        groupID = this.getIntent().getExtras().getString(EXTRA_ROOM_ID);
        codeValue = this.getIntent().getExtras().getString("GROUP_CODE");

        userID = ParseUser.getCurrentUser().getObjectId();
        shortCodeLeft = this.getIntent().getExtras().getLong("short_code_availability");

		if (groupID != null) {
			// Constants.CURRENT_GROUP is a global copy of the open group's id, left unchanged when
			// no id was passed.
			Constants.CURRENT_GROUP = groupID;
		}

		if (user != null) {
			// Each signed-in user gets a separate database file, e.g. id "abc" gives
			// "Brinovik_abc.db". No database is opened when no user is signed in.
			String fileName = "Brinovik_" + user.getObjectId() + ".db";
			dataSource = new DatabaseHelper(this, fileName);
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// initView must run first: setChatheader writes to the views it finds, and loadData fills
		// the adapter it creates.
		initView();

		setChatheader();

		invokeSocket();

		loadData();
	}



    /**
     * Takes the serialized GroupDetail from the "GroupDetails" extra as chatHeader. It must be
     * present, since manageHeaderChat dereferences it at once.
     */
    private void setChatheader() {

	    chatHeader=(GroupDetail)getIntent().getSerializableExtra("GroupDetails");
	    manageHeaderChat(chatHeader);
    }

	/**
	 * Sets the owner, marks the code valid when the header says "1", draws the header and, if the
	 * header carries unread messages, sets GroupActivity.isUpdateRoom to false. An unread count
	 * that is not a number is only logged.
	 */
	private void manageHeaderChat(GroupDetail chatHeader) {
		    groupOwner=chatHeader.getCreator();

		    // Only ever sets codeValidate; on the first call from onCreate any other value leaves
		    // it at its default false.
		    if (chatHeader.getValid().equals("1")) {
			    codeValidate=true;
		    }

		    setChatHeader(chatHeader);

		    try {
			    if (chatHeader.getUnreadMsg()!=null) {

				    if (chatHeader.getUnreadMsg().length()!=0&&Integer.parseInt(chatHeader.getUnreadMsg()) > 0) {
					    GroupActivity.isUpdateRoom=false;
				    }
			    }

		    } catch (Exception e) {
			    e.printStackTrace();
		    }
	    }

	/**
	 * Draws the header from the intent's GroupDetail with the same order of visibility blocks as
	 * setGroupHeader. When called from setChatheader, resp and the chatHeader field are the same
	 * object.
	 */
	private void setChatHeader(GroupDetail resp) {

		groupTitle=resp.getTitle();
		tvTitle.setText(groupTitle);
		    if (resp.getMemberCount()!=null) {
			    tvSubtitle.setText(resp.getMemberCount());
		    }

		    if (resp.getMemberCount() != null) {
			    countMember = resp.getMemberCount();
		    }

		    if (resp.getGroupUserLimit()!= -1) {
			    groupUserLimit = resp.getGroupUserLimit();
		    }


		codeValue =resp.getCode();
		codeValid =resp.getValid();

		if (!resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId())
				&& chatHeader.getAdminStatus() != 1) {
			icPlus.setVisibility(View.GONE);
			if (resp.getCodeType().equals("2")) {
				tvRight.setVisibility(View.VISIBLE);
			} else {
				tvRight.setVisibility(View.GONE);
			}

		}else {
			icPlus.setVisibility(View.VISIBLE);
			if (resp.getCodeType().equals("2")) {
				tvRight.setVisibility(View.VISIBLE);
			} else {
				tvRight.setVisibility(View.GONE);
			}
		}
		//code visibility stuff
		if (codeValidate) {
			tvRight.setVisibility(View.VISIBLE);
			icPlus.setVisibility(View.GONE);

			if(resp.getCodeType().equals("2")) {
				setRemaingTime(resp.getCodeDate());//set time remaining
			}else{
				tvRight.setVisibility(View.GONE);
			}
		}else{
			tvRight.setVisibility(View.GONE);
			icPlus.setVisibility(View.VISIBLE);
		}

		if (resp.getCodeType().equals("2")) {
			if (!resp.getCode().equals("-1")) {
				layCode.setVisibility(View.GONE);
				tvGroupCode.setText(codeValue);
				icPlus.setVisibility(View.GONE);
				tvRight.setVisibility(View.VISIBLE);
			} else {
				layCode.setVisibility(View.GONE);
				icPlus.setVisibility(View.VISIBLE);
				tvRight.setVisibility(View.GONE);
			}

			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icDeleteCode.setVisibility(View.VISIBLE);
			} else {
				icDeleteCode.setVisibility(View.GONE);
			}
		}else if (resp.getCodeType().equalsIgnoreCase("-1")) {
			layCode.setVisibility(View.GONE);
			tvRight.setVisibility(View.GONE);
			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icPlus.setVisibility(View.VISIBLE);
			} else {
				icPlus.setVisibility(View.GONE);
			}
		}else if (shortCodeLeft > 0) {
			if (!codeValue.equals("-1")) {
				layCode.setVisibility(View.GONE);
				tvGroupCode.setText(codeValue);
				icPlus.setVisibility(View.GONE);
				tvRight.setVisibility(View.GONE);
				if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
					icDeleteCode.setVisibility(View.VISIBLE);
				} else {
					icDeleteCode.setVisibility(View.GONE);
				}

			} else {
				layCode.setVisibility(View.GONE);
				tvRight.setVisibility(View.GONE);
				icPlus.setVisibility(View.VISIBLE);
			}
		}else if(codeValue.equals("-1")){
			tvRight.setVisibility(View.GONE);
			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icPlus.setVisibility(View.VISIBLE);
			} else {
				icPlus.setVisibility(View.GONE);
			}

		}else if (resp.getCodeType().equals("1")) {
			layCode.setVisibility(View.GONE);
			tvGroupCode.setText(codeValue);
			icPlus.setVisibility(View.GONE);
			tvRight.setVisibility(View.GONE);
			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icDeleteCode.setVisibility(View.VISIBLE);
			} else {
				icDeleteCode.setVisibility(View.GONE);
			}
		}

		// codeElapsedDays starts at 0, so this block changes nothing unless a call before it has
		// raised the value to 5 or more.
		if (codeElapsedDays>=5) { //if at least five days have passed, handle view here
			// Here the code strip and plus icon are hidden for everyone after five days, and only
			// non-creators keep the right label.
			layCode.setVisibility(View.GONE);
			icPlus.setVisibility(View.GONE);

			if (!resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId())) {
				tvRight.setVisibility(View.VISIBLE);
			} else {
				tvRight.setVisibility(View.GONE);
			}
		}


		//Handle view of send button here
		if (Integer.parseInt(countMember) > PARTICIPANTS_LIMIT
				&& !resp.getCreator().equals(user.getObjectId())) {
			laySend.setVisibility(View.GONE);
			findViewById(R.id.v_shadow).setVisibility(View.GONE);
			lay_25Users.setVisibility(View.VISIBLE);

			// The banner hides after six seconds if the screen is still on, and the task then
			// cancels its own timer.
			final Timer bannerTimer = new Timer();
			bannerTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if (isOnScreen()) {
								lay_25Users.setVisibility(View.GONE);
							}
						}
					});
					bannerTimer.cancel();
				}
			}, 6 * 1000);
		} else if (!resp.getCreator().equals(user.getObjectId())) {
			if (laySend.getVisibility() == View.GONE) {
				laySend.setVisibility(View.VISIBLE);
				findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
				lay_25Users.setVisibility(View.GONE);

			}
		}

		// Last step, so the limit rules settle the send bar in the end.
		handleViewForDifferentGroupLimit(resp.getCreator());

	}

    /**
     * Finds the views, wires every click and editor listener, builds the list and its adapter and
     * configures the picker. It does not read the header, so the header methods can only run after
     * it.
     */
    private void initView() {

	    // Nammu has to be set up before the permission requests made here and in later callbacks.
	    Nammu.init(this);

	    mActionBarView = findViewById(R.id.lay_action_bar);

	    icBack = mActionBarView.findViewById(R.id.ic_left);
	    icPlus = mActionBarView.findViewById(R.id.ic_right);
	    tvTitle = mActionBarView.findViewById(R.id.tv_title);
	    tvSubtitle = mActionBarView.findViewById(R.id.tv_subtitle);
	    tvRight = mActionBarView.findViewById(R.id.tv_right);

	    // The plus icon starts hidden; the header methods then decide whether this user may see
	    // it.
	    icPlus.setVisibility(View.GONE);
	    tvTitle.setVisibility(View.VISIBLE);
	    tvSubtitle.setVisibility(View.VISIBLE);

	    layCode = findViewById(R.id.lay_code);
	    icDeleteCode = findViewById(R.id.ic_delete_code);
	    tvGroupCode = findViewById(R.id.tv_room_code);
		icShareCode = findViewById(R.id.ic_share_code);
	    etMessage = findViewById(R.id.et_message);
	    tvMessage = findViewById(R.id.tv_message);
	    icSend = findViewById(R.id.ic_send);
	    many_users_text_view = findViewById(R.id.many_users_text_view);

	    icBack.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    onBackPressed();
		    }
	    });
	    // Opens SelectionGroupActivity for this room with the current code and "chat" as the
	    // origin.
	    icPlus.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

			    Intent intent = new Intent(StartChatActivity.this, SelectionGroupActivity.class);
			    intent.putExtra(SelectionGroupActivity.EXTRA_ROOM_ID, groupID);
			    intent.putExtra("GROUP_CODE", codeValue);
			    intent.putExtra("COME_FROM","chat");
			    startActivity(intent);
		    }
	    });

	    icSend.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    sendMesage();
		    }
	    });

	    etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;

			    // If triggered by an enter key, this is the event;
			    // otherwise, this is e.g. the "done" action.
			    if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
				    sendMesage();
				    handled = true;
			    }

			    return handled;
		    }
	    });


	    // Confirming cancels the pending 25-second clear and the countdown before emitting
	    // deleteCode, so neither fires another delete afterwards; the server's deletecode reply
	    // redraws the header.
	    icDeleteCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

			    UIUtils.displayAlertMessageTwo(sInstance, getString(R.string.disable_code),
					    getString(R.string.delete_code),
					    getString(R.string.yes_text), getString(R.string.no_text),
					    new DialogInterface.OnClickListener() {

						    public void onClick(DialogInterface dialog, int which) {

							    if (taskTimer != null) {
								    taskTimer.cancel();
							    }

							    if (codeTimer != null) {
								    Log.e("DEBUG", "Cancel Timer");

								    codeTimer.cancel();
								    codeTimer = null;
								    Runtime.getRuntime().gc();
							    }
							    clearRoomCode();
						    }
					    }, true);
		    }
	    });
	    // Shares the code as plain text through the system chooser, formatted into the
	    // share_message string.
	    icShareCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), getString(R.string.share_message), codeValue));
			    sendIntent.setType("text/plain");
			    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_hint)));
		    }
	    });

	    // Sets isRightClicked, drops focus from the message field and brings the code strip into
	    // view.
	    tvRight.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    isRightClicked=true;
			    etMessage.clearFocus();
			    showCodeLayout();
		    }
	    });

	    // The title opens the group info screen with the current chatHeader, so it shows whichever
	    // header was last received.
	    tvTitle.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    Intent i = new Intent(StartChatActivity.this, GroupInfoDetails.class);
			    i.putExtra("details_room_id", groupID);
			    i.putExtra("userID", userID);
			    i.putExtra("GroupDetails", chatHeader);

			    startActivity(i);
		    }
	    });

	    // A tap on the code strip cancels a pending hide, leaving the strip visible.
	    layCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if (uiTimer != null) {
				    uiTimer.cancel();
			    }

		    }
	    });


	    recyclerViewChat = findViewById(R.id.rv_chat);
	    // Vertical and not reversed: position 0 is the oldest message, since the list is sorted by
	    // ascending serial number.
	    mLayoutManager = new ChatLayoutManager(recyclerViewChat.getContext(), LinearLayoutManager.VERTICAL, false);
	    recyclerViewChat.setLayoutManager(mLayoutManager);
	    // The adapter keeps listMessages itself, so each change to the list must be followed by a
	    // notify call. codeValue here still holds the intent's code.
	    adapter = new MessageChatAdapter(this, listMessages, this, codeValue);
	    recyclerViewChat.setAdapter(adapter);
	    adapter.setFileDownloadClickedListener(this);

	    mSwipeRefreshLayout = findViewById(R.id.srl_conversation);
	    // Pulling down asks for older pages through refreshListener.
	    mSwipeRefreshLayout.setOnRefreshListener(refreshListener);

	    etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    // Gaining focus without a right-label tap registers a layout listener that scrolls
			    // to the end whenever the list's bottom moves up, as when the keyboard opens.
			    if (hasFocus) {
				    if (!isRightClicked)
				            scrolRecycleListData(hasFocus);
			    } else {
				    isRightClicked = false;
			    }
		    }

	    });

	    View optionsBarLayout = findViewById(R.id.lay_options_bar);
	    ImageView ic_cancel = optionsBarLayout.findViewById(R.id.ic_cancel);

	    ImageView ic_remove = optionsBarLayout.findViewById(R.id.ic_remove);

	    ImageView ic_copy = optionsBarLayout.findViewById(R.id.ic_copy);

	    ic_info = optionsBarLayout.findViewById(R.id.ic_info);

	    lay_OptionsBarContainer = findViewById(R.id.lay_opbar_container);

	    ic_cancel.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    lay_OptionsBarContainer.setVisibility(View.GONE);
		    }
	    });

	    ic_remove.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    handleDeleteMessage();
				lay_OptionsBarContainer.setVisibility(View.GONE);
		    }
	    });

	    ic_copy.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Copies the text of the row last long-pressed, then closes the bar.
			    copyTextFromView(listMessages.get(selectedIndex).getMessage());
				lay_OptionsBarContainer.setVisibility(View.GONE);
		    }
	    });

	    ic_info.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Opens the message info screen for the selected chat; onItemLongClicked shows
			    // ic_info only on the user's own messages.
			    String chatId = listMessages.get(selectedIndex).getChatId();

			    String userId = ParseUser.getCurrentUser().getObjectId();
			    Intent intent = new Intent(StartChatActivity.this, MessageInfoActivity.class);
			    intent.putExtra("chat_id", chatId);
			    intent.putExtra("user_id", userId);
			    startActivity(intent);
			    lay_OptionsBarContainer.setVisibility(View.GONE);

		    }
	    });

	    boolean isFirstTime = getIntent().getExtras().getBoolean("isFirstTime", false);
	    if (isFirstTime) {
		    Utils.playSoundNewRoom(StartChatActivity.this);
	    }

	    lay_noData = findViewById(R.id.lay_no_members);
	    tv_noData = findViewById(R.id.tv_no_members);
	    ic_arrow = findViewById(R.id.ic_arrow_hint);
	   laySend = findViewById(R.id.lay_send);
	   lay_25Users = findViewById(R.id.lay_many_users);

	    plus_img_view = findViewById(R.id.plus_img_view);
	    // Opens GenerateCodeActivity with the room id, the current code and the current header.
	    plus_img_view.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

			    Intent intent = new Intent(StartChatActivity.this, GenerateCodeActivity.class);
			    intent.putExtra(SelectionGroupActivity.EXTRA_ROOM_ID, groupID);
			    intent.putExtra("GROUP_CODE", codeValue);
			    intent.putExtra("COME_FROM", "chat");
			    intent.putExtra("details_room_id", groupID);
			    intent.putExtra("GroupDetails", chatHeader);
			    startActivity(intent);

		    }
	    });

	    useEasyLib();

	    etMessage.setCustomSelectionActionModeCallback(new StyleCallback(new OnFontCustomize() {
		    @Override
		    public void onClickBold() {
			    // Wraps the selection in asterisks: "hello world" with "world" selected (6 to 11)
			    // becomes "hello *world*". setMessage then replaces it with the spanned form and
			    // puts the cursor at the end.
			    int startSelection = etMessage.getSelectionStart();
			    int endSelection = etMessage.getSelectionEnd();
			    String selectText = etMessage.getText().toString().substring(startSelection, endSelection);
			    String txtBefore = etMessage.getText().toString().substring(0, startSelection);
			    String txtAfter = etMessage.getText().toString().substring(endSelection, etMessage.getText().length());
			    setMessage(txtBefore + "*" + selectText + "*" + txtAfter);
		    }

		    @Override
		    public void onClickItalic() {
			    // Same as bold but with underscores: "hi there" with "hi" selected (0 to 2)
			    // becomes "_hi_ there".
			    int startSelection = etMessage.getSelectionStart();
			    int endSelection = etMessage.getSelectionEnd();
			    String selectText = etMessage.getText().toString().substring(startSelection, endSelection);
			    String txtBefore = etMessage.getText().toString().substring(0, startSelection);
			    String txtAfter = etMessage.getText().toString().substring(endSelection, etMessage.getText().length());
			    setMessage(txtBefore + "_" + selectText + "_" + txtAfter);
		    }
	    }));


	    tvGroupCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    // Each tap flips the icons: visible ones become invisible, and hidden ones become
			    // visible, the delete icon only for the creator or an admin.
			    if (isCodeDeleteShareLayVisisble) {
				    icShareCode.setVisibility(View.INVISIBLE);
				    icDeleteCode.setVisibility(View.INVISIBLE);
			    } else {
				    if (!chatHeader.getCreator().equals(ParseUser.getCurrentUser().getObjectId())
						    && chatHeader.getAdminStatus() != 1 ) {
					    icShareCode.setVisibility(View.VISIBLE);
					    icDeleteCode.setVisibility(View.INVISIBLE);
				    }else{
					    icShareCode.setVisibility(View.VISIBLE);
					    icDeleteCode.setVisibility(View.VISIBLE);
				    }
            }

			     isCodeDeleteShareLayVisisble = !isCodeDeleteShareLayVisisble;

		    }
	    });


    }

	/**
	 * Puts the raw marked-up text in the field, then setFormatStrings swaps it for the spanned
	 * version.
	 */
	private void setMessage(String s) {
		etMessage.setText(s);
		 setFormatStrings(s);
	}

    /**
     * Own messages offer delete for me ("1") or for everyone ("2"); others' messages offer only
     * "1". The row is read at selectedIndex when the choice is made, so the index must still name
     * the same message at that point.
     */
    private void handleDeleteMessage() {
        if (listMessages.get(selectedIndex).getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
            UIUtils.openDeleteDialogEveryone(this, getString(R.string.app_name), getString(R.string.string_delete_item_msg), new DialogResponse() {
                @Override
                public void onDeleteSingle(String type) {
                    super.onDeleteSingle(type);
                    deleteChatMessage(listMessages.get(selectedIndex).getChatId(), "1");
                }

                @Override
                public void onDeleteEveryOne(String type) {
                    super.onDeleteEveryOne(type);
                    deleteChatMessage(listMessages.get(selectedIndex).getChatId(), "2");
                }
            });
        } else {
            //open delete dialog single
            UIUtils.openDeleteDialogSingle(this, getString(R.string.app_name), getString(R.string.string_delete_item_msg),
                    "2", new DialogResponse() {
                        @Override
                        public void onDeleteSingle(String type) {
                            super.onDeleteSingle(type);
                            deleteChatMessage(listMessages.get(selectedIndex).getChatId(), "1");
                        }
                    });
        }
    }


    /**
     * A toast appears only when the clipboard helper reports success.
     */
    private void copyTextFromView(String text) {
        MyClipboardManager clipboardManager = new MyClipboardManager();
        boolean isCopied = clipboardManager.copyToClipboard(this, text);
        if (isCopied) {
            Toast.makeText(this, getString(R.string.text_copy_to_clip), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Adds a listener that, whenever the list's bottom moves up, posts a smooth scroll to the end
     * unless the right label was tapped. The boolean argument is not read.
     */
    public void scrolRecycleListData(boolean isAtBottom) {
        recyclerViewChat.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    recyclerViewChat.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRightClicked == false){
                                recyclerViewChat.smoothScrollToPosition(recyclerViewChat.getAdapter().getItemCount());
                            }

                        }
                    });
                }
            }
        });
    }


    /**
     * Asks for storage and camera access when write access is missing, then sets EasyImage to keep
     * taken and picked images out of the public gallery folder and to allow one pick at a time.
     */
    private void useEasyLib() {
        //Request Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Nammu.askForPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    new PermissionCallback() {
                        @Override
                        public void permissionGranted() {

                        }

                        @Override
                        public void permissionRefused() {
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        EasyImage.configuration(this)
                .setImagesFolderName("Brinovik")
                .setCopyTakenPhotosToPublicGalleryAppFolder(false)
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setAllowMultiplePickInGallery(false);
    }


    /**
     * Makes the code strip visible and animates its vertical offset back to 0. The delete icon is
     * hidden when the share icon is not visible.
     */
    private void showCodeLayout() {
        layCode.setVisibility(View.VISIBLE);
        if (icDeleteCode.getVisibility() == View.VISIBLE) {
            if (icShareCode.getVisibility() == View.INVISIBLE || icShareCode.getVisibility() == View.GONE) {
                icDeleteCode.setVisibility(View.INVISIBLE);

            }
        }

        ObjectAnimator anim = ObjectAnimator.ofFloat(layCode, "translationY", 0);
        anim.start();
    }

    private void hideCodeLayoutFast() {
        if (icShareCode.getVisibility() == View.VISIBLE && icDeleteCode.getVisibility() == View.VISIBLE) {
            icShareCode.setVisibility(View.INVISIBLE);
            icDeleteCode.setVisibility(View.INVISIBLE);
            isCodeDeleteShareLayVisisble = !isCodeDeleteShareLayVisisble;

        }
        layCode.setVisibility(View.GONE);
        tvRight.setEnabled(true);
    }

    private void hideCodeLayout(long delay) {

        tvRight.setEnabled(false);
        uiTimer = new Timer();
        TimerTask hideTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(layCode, "translationY", -60 * density);
                        anim.setDuration(1500);
                        anim.setInterpolator(new AccelerateInterpolator(.3f));
                        anim.start();
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (icShareCode.getVisibility() == View.VISIBLE && icDeleteCode.getVisibility() == View.VISIBLE) {
                                    icShareCode.setVisibility(View.INVISIBLE);
                                    icDeleteCode.setVisibility(View.INVISIBLE);
                                    isCodeDeleteShareLayVisisble = !isCodeDeleteShareLayVisisble;
                                }
                                layCode.setVisibility(View.GONE);
                                tvRight.setEnabled(true);
                                isRightClicked =false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                });
            }
        };
        uiTimer.schedule(hideTask, delay);

    }


    /**
     * Takes the application's shared socket, attaches only the message echo listener here and
     * connects; the other listeners are attached by enableSocketFile in onResume.
     */
    private void invokeSocket() {
        mSocket = ByTextoApplication.getAppInstance().getSocket();
        mSocket.on("chatsend_v2", sendMessage);
        mSocket.connect();
    }


    /**
     * Asks for the group's details; nothing is sent while the socket is disconnected. The answer
     * arrives as "groupdetails".
     */
    private void getGroupDetail() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("groupDetails", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server to delete a chat, with delete_type "1" or "2" from handleDeleteMessage. The
     * reply arrives as "deletechatV2"; nothing is sent while disconnected.
     */
    private void deleteChatMessage(String id, String deleteType) {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            sendData.accumulate("chat_id", id);
            sendData.accumulate("delete_type", deleteType);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("deleteChatV2", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to drop the group's code; called by the clear timer, the countdown's end and
     * the delete dialog. The reply arrives as "deletecode".
     */
    private void clearRoomCode() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            if (mSocket != null && mSocket.connected()) {
                Log.e("clearRoomCode ", "Json :" + sendData.toString());
                mSocket.emit("deleteCode", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits "joinChat" for this user and group; the server's "joinchat" reply, a different event
     * name, leads to a details request.
     */
    private void joinChat() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("joinChat", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits "chatTack" with the user and group; it is sent wherever the unread flags on this
     * screen are cleared.
     */
    private void unreadMessage() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("user_id", user.getObjectId());
            sendData.accumulate("group_id", groupID);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatTack", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard for the given view's window, drops focus from the message field and
     * cancels a pending hide of the code strip.
     */
    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        etMessage.clearFocus();
        if (uiTimer != null) {
            uiTimer.cancel();
        }

    }

    /**
     * Keeps the position for the options bar actions and shows the bar; the info icon appears only
     * on the user's own messages. Returning true consumes the long press.
     */
    @Override
    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        selectedIndex = position;
        lay_OptionsBarContainer.setVisibility(View.VISIBLE);
        if (listMessages.get(selectedIndex).getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
            ic_info.setVisibility(View.VISIBLE);
        } else {
            ic_info.setVisibility(View.GONE);

        }
        return true;
    }

    /**
     * The socket belongs to the application, so the listeners attached in enableSocketFile are
     * removed here; otherwise a paused screen would keep reacting to server events.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mSocket.off("removemember", removemember);
        mSocket.off("chatsend_v2", sendMessage);
        mSocket.off("setchangeReadCountV2", changeReadCount);
        mSocket.off("joinchat", joinChat);
        mSocket.off("groupdetails", groupDetails);
        mSocket.off("latestUpdateddata", latestUpdateddata);
        mSocket.off("deletechatV2", deleteChatMessage);
        mSocket.off("deletecode", deleteCode);
        mSocket.off("updatecode", updateCode);
        mSocket.off("newmember", newMember);
        mSocket.off("groupdelete", groupDelete);
        mSocket.off("exitroom", leftGroup);
        mSocket.off("setMyLastMsgV2", getGroupLastMessage);
        mSocket.off("removeMemberAdmin", removeMemberAdmin);
        // These calls without a listener remove every handler of that event, including the
        // connect, disconnect and reconnect lambdas and the checkcode listener.
        mSocket.off("setIsAdmin");
        mSocket.off("connect");
        mSocket.off("disconnect");
        mSocket.off("reconnect");
        mSocket.off("adddevicetoken");
        mSocket.off("latestUpdateddata");
        mSocket.off("checkcode");
        mSocket.off("addgroup");
        mSocket.off("removemember");
        // Marks the screen off for isOnScreen and arms a sync for the next resume.
        isResumed = false;

        isSycChat = true;
        dismissProgressDialog();
        if (timer != null) {
            timer.cancel();
        }
        if (taskTimer != null) {
            taskTimer.cancel();
        }


        // Pairs with the three registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(synLatestChatReciever);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadingReceiver);
    }




    public void attachFile(View view) {
        // Opens the attachment chooser dialog.
        showImagePickDialog();
    }

    /**
     * Offers camera, gallery, documents or cancel. The camera needs camera and read access,
     * documents need write access, and the gallery opens without a check; each pick returns
     * through onActivityResult.
     */
    private void showImagePickDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_image_layout, null);
        dialog.setContentView(view);
        dialog.show();
        view.findViewById(R.id.capture_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openCamera(StartChatActivity.this, 0);
                } else {
                    Nammu.askForPermission(StartChatActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            new PermissionCallback() {
                                @Override
                                public void permissionGranted() {
                                    EasyImage.openCamera(StartChatActivity.this, 0);
                                }

                                @Override
                                public void permissionRefused() {
                                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();

                                }
                            });
                }
            }
        });

        view.findViewById(R.id.select_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EasyImage.openGallery(StartChatActivity.this, 0);
            }
        });

        view.findViewById(R.id.select_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //Request permission
                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openDocuments(StartChatActivity.this, 0);

                } else {
                    Nammu.askForPermission(StartChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            EasyImage.openDocuments(StartChatActivity.this, 0);

                        }

                        @Override
                        public void permissionRefused() {
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "permissionRefused: Please Grant permisssion to access Storage");
                        }
                    });
                }


            }
        });

        view.findViewById(R.id.cancel_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the PermissionCallback passed to Nammu.askForPermission gets
        // called.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage decodes the picker's result and calls one of the methods below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, StartChatActivity.this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source,
                                       int type) {
                // These flags make the next onResume reload the list instead of syncing and
                // clearing notifications.
                isStartChatRoom = true;
                isChatActivity = true;
                isSycChat = false;
                // Only the first file is used. Files over 8 * 1024 KB are refused: 9,000,000 bytes
                // is 8789 KB, which is over 8192.
                if (checkExtension(imagesFiles.get(0).getAbsolutePath())) {
                    long file_size = imagesFiles.get(0).length() / 1024;
                    if (file_size > 8 * 1024) {
                        Toast.makeText(StartChatActivity.this, "File size Can't more 8mb", Toast.LENGTH_SHORT).show();
                    } else {
                        // Documents go to uploadDocumentFile; camera and gallery images go to
                        // uploadImageFile.
                        if (source.equals(EasyImage.ImageSource.DOCUMENTS)) {
                            uploadDocumentFile(imagesFiles.get(0));

                        } else if (source == EasyImage.ImageSource.CAMERA || source == EasyImage.ImageSource.GALLERY) {
                            uploadImageFile(imagesFiles.get(0));

                        }
                    }
                } else {
                    Toast.makeText(StartChatActivity.this, "Invalid File format.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A cancelled camera shot leaves a photo file, which is deleted here.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(StartChatActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }


    /**
     * Copies the image into this group's Sent folder under a name built from the clock, e.g.
     * "IMG.png" at 123 ms becomes "chat_send_123.png", then sends it. A source that does not exist
     * only shows a toast.
     */
    private void uploadImageFile(File file) {
        String filePath = file.getAbsolutePath();
        File itemSrcFile = new File(filePath);
        String currentFileName = "chat_send_" + System.currentTimeMillis() + "." + Files.getFileExtension(filePath);
        if (itemSrcFile.exists()) {
            // The destination is Pictures/Brinovik/.<groupID>/.Sent/. The leading dots make these
            // hidden folders, kept separately for each group.
            String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + groupID + "/.Sent/" + currentFileName;
            manageImageFileFlow(itemSrcFile.getAbsolutePath(), destinationPath);
        } else {
            Toast.makeText(this, "Invalid File format.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns a 150 x 150 JPEG at quality 20, rotated by the file's EXIF orientation; the aspect
     * ratio is not kept. Any failure returns an empty array, and try-with-resources closes the
     * stream.
     */
    private byte[] makeImageThumbnail(String filePath) {
        byte[] image = new byte[0];
        try (FileInputStream in = new FileInputStream(new File(filePath))) {
            int THUMBSIZE = 150;
            final int ExifOrientation = Utils.getExifFromFile(filePath);
            final Bitmap bitmap = Bitmap.createScaledBitmap(Utils.rotateBitmap(BitmapFactory.decodeStream(in), ExifOrientation), THUMBSIZE, THUMBSIZE, false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
            image = stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return image;
    }

    /**
     * Renames the picked document in place to the clock-based name, then uses that renamed path as
     * the source copied into the Sent folder.
     */
    private void uploadDocumentFile(File file) {
        String filePath = file.getAbsolutePath();
        String currentFileName = "chat_send_" + System.currentTimeMillis() + "." + Files.getFileExtension(filePath);
        File itemSrcFile = new File(filePath);
        File newfile = new File(itemSrcFile.getParent(), itemSrcFile.getName());
        newfile.renameTo(new File(itemSrcFile.getParent(), currentFileName));
        String docFilePath = itemSrcFile.getParent() + "/" +
                currentFileName;
        String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + groupID + "/.Sent/" + currentFileName;
        managePdfDocFileFlow(docFilePath, destinationPath);
    }


    /**
     * False once the activity is finishing or while it is paused; delayed tasks check it before
     * touching views.
     */
    private boolean isOnScreen() {
        if (isFinishing() || !isResumed) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Registers the upload receiver, runs a pending sync, then either reloads after a picker
     * return or clears notifications and the badge. Socket listeners are attached on the first
     * resume after creation or a pause, and only when a network is available.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter uploadFilter = new IntentFilter("com.brinovik.app.android.services.UploadService");
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadingReceiver, uploadFilter);
        // isSycChat is only set by onPause, so the first resume after onCreate starts no sync.
        if (isSycChat) {
            isSycChat = false;
            startSynData();
        }
        if (isStartChatRoom) {
            isStartChatRoom = false;
            if (isChatActivity) {
                isChatActivity = false;
                reloadData();
            }
        } else {
            NotificationUtils.clearNotifications(this);
            ShortcutBadger.applyCount(this, 0);
        }
        // isResumed is false after onCreate and after each onPause, so listeners are attached once
        // per resume.
        if (!isResumed) {
            isResumed = true;
            if (isConnection(this)) {
                enableSocketFile();
            }
        }
        IntentFilter synFilter = new IntentFilter("com.brinovik.app.android.services.SynLatestChatDataService");
        LocalBroadcastManager.getInstance(this).registerReceiver(synLatestChatReciever, synFilter);
        IntentFilter downloadFilter = new IntentFilter("com.brinovik.app.android.services.DownloadingService");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadingReceiver, downloadFilter);
    }


    private void updateGroupHeader() {
        manageHeaderChat(dataSource.getCurrrentGroup(groupID));
    }

    /**
     * Fills the list from the database on a background task, without the refresh spinner.
     */
    private void loadData() {
        new getMessageChatList().execute();
    }

    /**
     * The same database reload, shown with the refresh spinner; called after most server events.
     */
    private void reloadData() {
        new getUpdateMessageChatList().execute();

    }

    /**
     * With an empty list, shows a hint chosen by member count and role: more than one member and
     * owner with codeValid "-1" gets the no-code hint and arrow, one member and owner gets
     * no-members, everyone else no-messages. A non-empty list hides the hint.
     */
    private void showBlankChatScreen() {
        if (listMessages.size() == 0) {
            lay_noData.setVisibility(View.VISIBLE);
            if (Integer.parseInt(countMember) > 1) {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {
                    if (codeValid.equalsIgnoreCase("-1")) {
                        tv_noData.setText(getString(R.string.no_code));
                        tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                        ic_arrow.setVisibility(View.VISIBLE);
                    } else {
                        tv_noData.setText(getString(R.string.no_messages));
                        tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                        ic_arrow.setVisibility(View.GONE);
                    }
                } else {
                    tv_noData.setText(getString(R.string.no_messages));
                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                    ic_arrow.setVisibility(View.GONE);
                }
            } else {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {
                    tv_noData.setText(getString(R.string.no_members));
                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                    ic_arrow.setVisibility(View.GONE);

                } else {
                    tv_noData.setText(getString(R.string.no_messages));
                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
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

    /**
     * Attaches every event handler of this screen, reports the socket id on each connect, and
     * joins the chat unless a row was just opened.
     */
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
        // On each connect, the socket id is sent through sendSocketId once the socket reports one.
        mSocket.on("connect", args -> {
            Log.e("Socket Connect", "Socket Connected");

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

        if (isItemclicked) {
            isItemclicked = false;
        } else {
            joinChat();
        }

        // The echo listener is added by invokeSocket and removed in onPause; checking first avoids
        // a second copy on the first resume after onCreate.
        if (!mSocket.hasListeners("chatsend_v2")) {
            mSocket.on("chatsend_v2", sendMessage);
        }
    }

    /**
     * Sends this user's id with the current socket id as "set_latest_update"; nothing is sent
     * while disconnected.
     */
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

    /**
     * Requests the group's last message; the answer "setMyLastMsgV2" is stored by
     * getGroupLastMessage.
     */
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

    /**
     * Replaces the text with the spanned form of its markers and moves the cursor to the end.
     */
    private void setFormatStrings(String desc) {
        etMessage.setText(Utils.getMessageWithSpanable(desc));
        etMessage.setSelection(etMessage.getText().toString().length());
    }

    /**
     * The back key does not finish at once: onBackGroup first clears the unread state and saves
     * the last message, then finishes.
     */
    @Override
    public void onBackPressed() {
        new onBackGroup().execute();
    }

    /**
     * Stops the countdown while the screen is hidden; the next header redraw starts it again from
     * the code date.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (codeTimer != null) {
            Log.e("DEBUG", "Cancel Timer");
            codeTimer.cancel();
            codeTimer = null;
            Runtime.getRuntime().gc();
        }
    }

    public void dismissProgressDialog() {
        if (isOnScreen()) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Removes the message listeners, unbinds the network receiver, clears the picker configuration
     * and unregisters the download receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSocket.off("removemember", removemember);
        mSocket.off("chatsend_v2", sendMessage);
        netReceiver.unbind(this);
        EasyImage.clearConfiguration(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadingReceiver);
    }

    /**
     * Downloads a file message once write access is granted, asking first if it is missing; a
     * refusal only shows a toast.
     */
    @Override
    public void DownloadClicked(MessageChat chat) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadFileFromServer(chat);
        } else {
            Nammu.askForPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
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


    /**
     * The adapter's request for storage access: write and read are asked with request code 1 when
     * either is missing.
     */
    @Override
    public void PermissionRequest() {
        checkPermission();
    }

    private void checkPermission() {
        String[] params = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!hasPermissions(this, params)) {
            ActivityCompat.requestPermissions(this, params, 1);
        }
    }


    /**
     * True when every permission is granted; a null context, a null array or an empty array also
     * give true.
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

    /**
     * A chat id means the server already has the message, so only the upload is retried, from the
     * Sent folder copy found by the local path's file name. Without a chat id the whole message is
     * sent again.
     */
    @Override
    public void RetryClicked(MessageChat chat) {
        if (chat.getChatId() != null) {

            String path = "";
            if (chat.getLocalPath() != null) {
                File mFile = new File(chat.getLocalPath());
                path = mFile.getName();
            }

            String correctedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + chat.getGroupId() + "/.Sent/" + path;
            File checkfile = new File(correctedPath);

            // When that copy is missing, the retry is skipped without any message.
            if (checkfile.exists())
                uploadFileToServer(correctedPath, chat.getChatId());

        } else {
            ResendMessage(chat);
        }
    }

    /**
     * Opens a file message. The flag stops the next resume or latestUpdateddata event from
     * rejoining. Images open in FullImageActivity and other files in an outside app through a
     * FileProvider content URI.
     */
    @Override
    public void ItemClicked(MessageChat chat) {
        isItemclicked = true;

        if (chat.getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {

            String local_path;
            // For the sender, an empty message means the file is known only by its local path.
            if (chat.getMessage().equals("")) {
                local_path = chat.getLocalPath();
            } else {
                local_path = chat.getMessage();
            }

            if (checkImageExtension(chat.getMimeType())) {
                File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File fileCheck = new File(mediaStorageDir.getAbsolutePath() + "/Brinovik/." + chat.getGroupId(),
                        new File(local_path).getName());

                // Own images are looked for in the received folder first, then in Sent; others'
                // images only in the received folder.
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
                    // The authority must match the FileProvider declared for this package. The
                    // MIME type comes from the lower-cased extension, and read access is granted
                    // to the chosen app.
                    intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".com.btxtd.app.provider", fileCheck),
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(Files.getFileExtension(fileCheck.getName()).toLowerCase()));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
                }
            }

        } else {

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
                    intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".com.btxtd.app.provider", fileCheck),
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(Files.getFileExtension(fileCheck.getName()).toLowerCase()));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
                }
            }
        }
    }

    /**
     * Rebuilds the send payload for a message without a chat id and emits it with its original
     * tempChatId, so the server's echo replaces the right row. When not connected only a toast
     * appears.
     */
    public void ResendMessage(MessageChat chat) {

        JSONObject items = new JSONObject();

        try {
            // For type "1", PDF and Word files are sent as "File" with a rendered or stock
            // thumbnail, and images as "Image" with a 150-pixel thumbnail; other mime types add no
            // message fields.
            if (chat.getMessageType().equalsIgnoreCase("1")) {

                File file = new File(chat.getLocalPath());
                String new_path = file.getAbsolutePath();

                if (checkPdfExtension(chat.getMimeType()) || checkDocExtension(chat.getMimeType())) {
                    items.accumulate("message", "File");
                    // For files the thumbnail name drops the extension and ends in .jpg:
                    // "chat_send_123.pdf" gives the prefix followed by "chat_send_123.jpg". For
                    // images it is the prefix followed by the full name.
                    items.accumulate("thumb_name", "64*64" + Files.getNameWithoutExtension(new_path) + ".jpg");
                    items.accumulate("thumb_image", generateThumbnailForFile(new_path));
                    items.accumulate("image_name", (new File(new_path)).getName());
                    items.accumulate("image", "");
                } else if (checkImageExtension(chat.getMimeType())) {
                    items.accumulate("message", "Image");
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
     * Callers pass the mime type field. Matching ignores case.
     */
    private boolean checkPdfExtension(String mimeType) {
        return (mimeType.equalsIgnoreCase("pdf") || mimeType.equalsIgnoreCase("PDF"));
    }

    private boolean checkDocExtension(String mimeType) {
        // Case is ignored, so "Docx" matches as well as "docx".
        return (mimeType.equalsIgnoreCase("docx")
                || mimeType.equalsIgnoreCase("DOCX")
                || mimeType.equalsIgnoreCase("doc")
                || mimeType.equalsIgnoreCase("DOC"));
    }

    private boolean checkImageExtension(String mimeType) {
        // Only jpg, jpeg and png count as images, in any case; ItemClicked opens everything else
        // as a file.
        return (mimeType.equalsIgnoreCase("jpg")
                || mimeType.equalsIgnoreCase("JPG")
                || mimeType.equalsIgnoreCase("jpeg")
                || mimeType.equalsIgnoreCase("JPEG")
                || mimeType.equalsIgnoreCase("png")
                || mimeType.equalsIgnoreCase("PNG"));
    }

    /**
     * Deletes the named file from both the received folder and the Sent folder of the group;
     * either one may be absent.
     */
    public void deleteDownloadFile(String id, String fileName) {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File fileCheck = new File(mediaStorageDir.getAbsolutePath()
                + "/Brinovik/." + id, fileName);

        if (fileCheck.exists()) {
            fileCheck.delete();
        }

        fileCheck = new File(mediaStorageDir.getAbsolutePath()
                + "/Brinovik/." + id + "/.Sent", fileName);

        if (fileCheck.exists())
            fileCheck.delete();
    }

    /**
     * Looks for the extensions anywhere in the path and only in the listed spellings: "a.pdf" and
     * "a.PDF" pass, while "a.Pdf" does not.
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

    /**
     * Copies with the picker library's FileUtils; an IOException is printed and the caller carries
     * on.
     */
    private void copyFileBrinovik(String src, String dest) {
        File sourceFile = new File(src);
        File copyFile = new File(dest);

        try {
            FileUtils.copyFile(sourceFile, copyFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNetworkAvailable() {
        // Called by ConnectivityReceiver when the network returns; dismissDialog is inherited from
        // BaseActivity.
        dismissDialog();
    }

    @Override
    public void onNetworkUnavailable() {
        // Called when the network drops; the handling is inherited from BaseActivity.
        handleNoInternetConnection();
    }

    /**
     * For each attachment flagged for auto-save whose file is not on disk, sets the upload flag
     * and starts a download. Others' files are looked for in the received folder, own files in
     * Sent and then the received folder. The same list is changed and returned.
     */
    public List<MessageChat> autoSaveFunctionality(List<MessageChat> items) {

        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                if (!items.get(i).getMessageType().equalsIgnoreCase("0")) {
                    if (items.get(i).getAutoSaveAttachment() == 1) {
                        String msg = items.get(i).getMessage();
                        // Uri.encode returns null for null and an empty string for an empty one,
                        // so this only skips messages without a file name.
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
     * For flagged attachments missing from the received folder, clears the upload flag; used when
     * storage access is refused.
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

    /**
     * Collapses runs of whitespace to one space and trims: "  hi   there \n" becomes "hi there".
     * Empty text sends nothing. The clock value becomes tempChatId, which ties the local row to
     * the server's echo.
     */
    private void sendMesage() {

        String str = etMessage.getText().toString().replaceAll("\\s{2,}", " ");
        str = str.trim();

        if (str.equals("") || str.length() <= 0) return;

        String tempChatId = String.valueOf(System.currentTimeMillis());

        // The local row is added, the field cleared and the message emitted only when both the
        // network and the socket are up; otherwise nothing is stored.
        if (isConnection(this)) {
            if (mSocket != null && mSocket.connected()) {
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

    /**
     * Adds the outgoing text to the list and database before the server answers. The serial number
     * is one past the last shown row, e.g. "41" gives "42", so serial numbers must be numeric; an
     * empty list starts at "1".
     */
    private void addMsgToDatabase(String str, String tempChatId) {

        manageUnReadMessage();

        int lastSno = 0;
        if (listMessages != null && listMessages.size() > 0) {
            lastSno = Integer.parseInt(listMessages.get(listMessages.size() - 1).getSno());
        }

        MessageChat chat = new MessageChat();
        chat.setGroupId(groupID);
        chat.setUserId(user.getObjectId());
        chat.setSno(String.valueOf(lastSno + 1));
        chat.setMessage(str);
        chat.setMessageType("0");
        chat.setCreatedAt(localToGMT());
        chat.setTempChatId(tempChatId);

        listMessages.add(chat);

        // The last argument records the user's auto-save setting as 1 or 0.
        if (user.getAutoSavePhotos())
            dataSource.addChatMessage(tempChatId, chat, 0, 1);
        else
            dataSource.addChatMessage(tempChatId, chat, 0, 0);

        dataSource.updateGroupLastMessage(chatHeader, chat);
        adapter.notifyDataSetChanged();
        recyclerViewChat.scrollToPosition(listMessages.size() - 1);

        showBlankChatScreen();
    }

    /**
     * Clears unread state on the server, in the database and on each shown row.
     */
    private void manageUnReadMessage() {

        unreadMessage();

        dataSource.unReadGroupMessage(groupID, user.getObjectId());

        for (int i = 0; i < listMessages.size(); i++) {
            listMessages.get(i).setUnReadMessage(0);
        }
    }

    /**
     * Formats now in UTC as yyyy/MM/dd HH:mm:ss, reads that back as local time, then formats it
     * with the ISO pattern in local time, so the digits are the UTC wall time and milliseconds are
     * always 000: 10:15:30.789 UTC gives T10:15:30.000Z.
     */
    public String localToGMT() {
        java.util.Date date = new java.util.Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gmt = new Date(sdf.format(date));
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return sdf.format(gmt);
    }

    /**
     * Emits a text message as "chatSend_V2"; the FCM token lets storeChatDatabase tell this
     * device's echo from others.
     */
    private void sendMsgToServer(String message, String tempChatId) {
        JSONObject jobjEvent = new JSONObject();
        try {
            jobjEvent.accumulate("message", message);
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

    /**
     * Starts DownloadingService with the whole MessageChat as an extra; the result comes back to
     * downloadingReceiver.
     */
    private void downloadFileFromServer(MessageChat chatMessage) {
        Intent downloadService = new Intent(StartChatActivity.this, DownloadingService.class);
        downloadService.putExtra("chatMessage", chatMessage);
        startService(downloadService);
    }

    /**
     * The serial number is one past the last shown row. The image is copied first, so the database
     * row and the thumbnail both use the Sent copy.
     */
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

    /**
     * Row for an outgoing image: type "1", local path set, mime type from the extension, and both
     * transfer flags set.
     */
    private void addImageMsgToDatabase(String path, String tempChatId, int lastSNO) {
        manageUnReadMessage();
        MessageChat messageChat = new MessageChat();
        messageChat.setGroupId(groupID);
        messageChat.setUserId(user.getObjectId());
        messageChat.setSno(lastSNO + "");
        messageChat.setLocalPath(path);
        messageChat.setMimeType(Files.getFileExtension(path));
        messageChat.setUpload(true);
        messageChat.setDownload(true);
        messageChat.setMessageType("1");
        messageChat.setCreatedAt(localToGMT());
        messageChat.setTempChatId(tempChatId);
        listMessages.add(listMessages.size(), messageChat);
        if (user.getAutoSavePhotos()) {
            dataSource.addChatMessage(tempChatId, messageChat, 0, 1);
        } else {
            dataSource.addChatMessage(tempChatId, messageChat, 0, 0);
        }
        adapter.notifyDataSetChanged();
        recyclerViewChat.scrollToPosition(listMessages.size() - 1);
        dataSource.updateGroupLastMessage(chatHeader, messageChat);
        showBlankChatScreen();
    }

    /**
     * The payload carries only the thumbnail, with "image" left empty. When the echo returns with
     * an empty message, storeChatDatabase starts UploadService with the echo's local path.
     */
    private void sendImageFile(String filePath, byte[] imageByte, String tempChatId) {
        JSONObject jobjEvent = new JSONObject();
        try {
            jobjEvent.accumulate("message", "Image");
            jobjEvent.accumulate("thumb_name", "64*64" + new File(filePath).getName());
            jobjEvent.accumulate("thumb_image", imageByte);
            jobjEvent.accumulate("image_name", new File(filePath).getName());
            jobjEvent.accumulate("image", "");
            jobjEvent.accumulate("group_id", groupID);
            jobjEvent.accumulate("user_id", user.getObjectId());
            jobjEvent.accumulate("message_type", "1");
            jobjEvent.accumulate("check", filePath);
            jobjEvent.accumulate("fcmToken", FirebaseInstanceId.getInstance().getToken());
            jobjEvent.accumulate("tempChatId", tempChatId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatImageSend2V2", jobjEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the image flow, but the thumbnail comes from the source path; for a PDF this also saves
     * a page preview in the Sent folder.
     */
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
                addFileMsgToDatabase(copyPath, tempChatId, lastSNO);
                sendPdfDocFile(copyPath, imageByte, tempChatId);
            } else {
                Toast.makeText(StartChatActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(StartChatActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * thumbnailKey keeps the local path. The message becomes "[ Document ]" only after the row is
     * stored, so the database row keeps no text while the group's last message and the shown row,
     * the same object, get it.
     */
    private void addFileMsgToDatabase(String path, String tempChatId, int lastSNO) {
        manageUnReadMessage();
        MessageChat messageChat = new MessageChat();
        messageChat.setGroupId(groupID);
        messageChat.setUserId(user.getObjectId());
        messageChat.setSno(lastSNO + "");
        messageChat.setLocalPath(path);
        messageChat.setThumbnailKey(path);
        messageChat.setMimeType(Files.getFileExtension(path));
        messageChat.setUpload(true);
        messageChat.setDownload(true);
        messageChat.setMessageType("1");
        messageChat.setCreatedAt(localToGMT());
        messageChat.setTempChatId(tempChatId);
        listMessages.add(listMessages.size(), messageChat);
        if (user.getAutoSavePhotos()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                dataSource.addChatMessage(tempChatId, messageChat, 0, 1);
            } else {
                dataSource.addChatMessage(tempChatId, messageChat, 0, 0);
            }
        } else {
            dataSource.addChatMessage(tempChatId, messageChat, 0, 0);
        }

        messageChat.setMessage("[ Document ]");
        dataSource.updateGroupLastMessage(chatHeader, messageChat);
        adapter.notifyDataSetChanged();
        recyclerViewChat.scrollToPosition(listMessages.size() - 1);
        showBlankChatScreen();
    }

    /**
     * A PDF gets its first page scaled to 756 x 756 at JPEG quality 100; other files get the stock
     * document drawable at quality 60. A failed PDF render returns an empty array.
     */
    private byte[] generateThumbnailForFile(String path) {
        byte[] bytArray = new byte[0];
        if (Files.getFileExtension(path).equalsIgnoreCase("pdf")) {
            try {
                Bitmap pageBitmap = generateImageFromPdf(Uri.fromFile(new File(path)), Files.getNameWithoutExtension(path));
                Bitmap thumbnail = Bitmap.createScaledBitmap(pageBitmap, 756, 756, false);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, b);
                bytArray = b.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap docBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.doc_thumb);
            Bitmap thumbnail = Bitmap.createScaledBitmap(docBitmap, 756, 756, false);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, b);
            bytArray = b.toByteArray();
        }
        return bytArray;
    }

    /**
     * Renders page 0 at one pixel per point, saves it as a JPEG preview in the Sent folder and
     * returns it. Any failure is logged and null comes back, which makes the caller's scaling
     * throw into its own catch.
     */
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

    /**
     * Writes the bitmap as a quality-100 JPEG named with the same prefix as thumb_name, creating
     * the folder first; the stream is closed in finally.
     */
    private void saveImage(Bitmap bmp, String groupId, String fileName) {
        FileOutputStream out = null;
        try {
            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + groupId + "/.Sent";
            File folder = new File(folderPath);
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

    /**
     * thumb_name drops the extension and adds .jpg, matching the preview file saveImage wrote for
     * a PDF: "chat_send_123.pdf" gives the prefix followed by "chat_send_123.jpg".
     */
    private void sendPdfDocFile(String filePath, byte[] imageByte, String tempChatId) {
        JSONObject jobjEvent = new JSONObject();
        try {
            jobjEvent.accumulate("message", "File");
            jobjEvent.accumulate("thumb_name", "64*64" + Files.getNameWithoutExtension(filePath) + ".jpg");
            Log.e(TAG, "sendPdfDocFile: " + "64*64" + Files.getNameWithoutExtension(filePath) + ".jpg");
            jobjEvent.accumulate("thumb_image", imageByte);
            jobjEvent.accumulate("image_name", new File(filePath).getName());
            jobjEvent.accumulate("image", "");
            jobjEvent.accumulate("group_id", groupID);
            jobjEvent.accumulate("user_id", user.getObjectId());
            jobjEvent.accumulate("message_type", "1");
            jobjEvent.accumulate("check", filePath);
            jobjEvent.accumulate("fcmToken", FirebaseInstanceId.getInstance().getToken());
            jobjEvent.accumulate("tempChatId", tempChatId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatImageSend2V2", jobjEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads createdAt as UTC, formats it in the default zone and parses it back in that zone,
     * landing on the same instant; the result is its epoch milliseconds, used as the stored time
     * key of server rows.
     */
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

    /**
     * Starts the sync service for this group; its result reaches synLatestChatReciever.
     */
    private void startSynData() {
        Intent syncService = new Intent(StartChatActivity.this, SynLatestChatDataService.class);
        syncService.putExtra("groupID", groupID);
        startService(syncService);
    }

    /**
     * Loads the next page unless the last page was reached, in which case only the spinner stops.
     */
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

    /**
     * Posts user, group, page size, page and language to the chat-list endpoint; a page of 0 is
     * raised to 1 first. A null result stops the spinner, and any other result goes to
     * loadChatData.
     */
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
                        } else {
                            onItemsLoadComplete();
                        }
                    }
                });
    }

    /**
     * With error 0 the server time is saved as the group's sync date; a non-empty page is merged
     * into the database and an empty one marks the last page. Any other error stops the spinner.
     */
    public void loadChatData(JSONObject json) {
        try {
            if (json.getInt("error") == 0) {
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
                onItemsLoadComplete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a page into the database by chat id and group id: known chats marked deleted ("1" or
     * "2") are removed, unknown undeleted ones are stored under their creation time. Rows without
     * an isDeleted value are not stored. The list is then rebuilt from the database.
     */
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
        // Paging continues while the server's total exceeds the rows now shown: a total of 35 with
        // 20 shown asks for the next page, while 35 shown marks the last page.
        if (totalListSize > listMessages.size()) {
            isLoading = false;
            pageCount++;
        } else {
            isLastPage = true;
            isLoading = true;
        }
        onItemsLoadComplete();
    }

    /**
     * With auto-save on, starts downloads for flagged attachments missing from the received
     * folder, then tells the server the chat is read and shows or hides the empty-list hint.
     */
    private void manageFlow() {
        if (user.getAutoSavePhotos()) {
            for (int i = 0; i < listMessages.size(); i++) {
                if (!listMessages.get(i).getMessageType().equalsIgnoreCase("0")) {
                    if (listMessages.get(i).getAutoSaveAttachment() == 1) {
                        String encoded = Uri.encode(listMessages.get(i).getMessage(), "@#&=*+-_.,:!?()/~'%");
                        if (encoded != null && !encoded.equals("")) {
                            String fileName = new File(listMessages.get(i).getMessage()).getName();
                            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + listMessages.get(i).getGroupId() + "/" + fileName;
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
                        tv_noData.setText(getString(R.string.no_code));
                        tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                        ic_arrow.setVisibility(View.VISIBLE);
                    } else {
                        tv_noData.setText(getString(R.string.no_messages));
                        tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                        ic_arrow.setVisibility(View.GONE);
                    }
                } else {
                    tv_noData.setText(getString(R.string.no_messages));
                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                    ic_arrow.setVisibility(View.GONE);
                }
            } else {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId())) {
                    tv_noData.setText(getString(R.string.no_members));
                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baby, 0, 0);
                    ic_arrow.setVisibility(View.GONE);
                } else {
                    tv_noData.setText(getString(R.string.no_messages));
                    tv_noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speech_bubbl, 0, 0);
                    ic_arrow.setVisibility(View.GONE);
                }
            }
        } else {
            lay_noData.setVisibility(View.GONE);
        }
    }

    //////////////////////////////ClassName:CustomComparator///////////////////////////////////////////
    public class CustomComparator implements Comparator<MessageChat> {
        @Override//compare message chat
        public int compare(MessageChat o1, MessageChat o2) {
            return Long.compare(Long.parseLong(o1.getSno()), Long.parseLong(o2.getSno()));
        }
    }


    /**
     * Over the limit or with limit 1, the creator and admins keep the send bar, except an admin of
     * a limit-1 group; everyone else loses it. Under the limit it shows. At exactly a limit other
     * than 1 nothing changes: limit 25 with "25" members. While the limit is -1, every count
     * exceeds it.
     */
    private void handleViewForDifferentGroupLimit(String creatorId) {

        //members above the group limit, or a group limit of 1
        if (Integer.parseInt(countMember) > groupUserLimit || groupUserLimit == 1) {
            // The current user may still write if their id matches creatorId or they are an
            // admin. Even so, an admin in a group with limit 1 gets the view hidden.
            if (creatorId.equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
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
    private void showMessageView()
    {
        laySend.setVisibility(View.VISIBLE);
        findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
        lay_25Users.setVisibility(View.GONE);
    }
    /**
     * Hides the send bar, fills the banner with the limit and hides the banner after 6000 ms if
     * still on screen; the Timer cancels itself after its one run.
     */
    private void hideMessageView() {
        laySend.setVisibility(View.GONE);
        findViewById(R.id.v_shadow).setVisibility(View.GONE);
        lay_25Users.setVisibility(View.VISIBLE);
        String limit_message=getString(R.string.limit_25pers);
        many_users_text_view.setText(String.format(Locale.getDefault(), limit_message, String.valueOf(groupUserLimit)));
        Timer time=new Timer();
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                StartChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(StartChatActivity.this.isOnScreen())
                            lay_25Users.setVisibility(View.GONE);
                    }
                });
                time.cancel();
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
        protected Void doInBackground(SendMessage... params) {
            response = params[0];
            unreadMessage();//unread message
            dataSource.unReadGroupMessage(groupID, user.getObjectId());
            for (int i = 0; i < listMessages.size(); i++) {
                listMessages.get(i).setUnReadMessage(0);//set unread message 0
            }
            int unreadCount = dataSource.getUnreadMessageCount(response.getData().getGroupId());
            dataSource.updateLastGroupMessage(response, String.valueOf(unreadCount));
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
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
                pageCount = newList.size() / limit;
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
                            // The user answers once the list is shown, so the answer is applied
                            // to the shown messages, on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoSaveFunctionality(listMessages);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override//permission refused
                        public void permissionRefused() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoSaveOffFunctionality(listMessages);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
                pageCount++;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (newList != null && newList.size() > 0) {
                // The shown list is replaced with the database contents, then re-sorted by serial
                // number, on the UI thread that the adapter reads it from.
                listMessages.clear();
                listMessages.addAll(newList);
                Collections.sort(listMessages, new CustomComparator());
                showBlankChatScreen();
                adapter.notifyDataSetChanged();
                // unreadPos is -1 when every row is read, and the last row is shown instead.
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
                            // The user answers once the list is shown, so the answer is applied
                            // to the shown messages, on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoSaveFunctionality(listMessages);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void permissionRefused() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoSaveOffFunctionality(listMessages);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
                pageCount++;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSwipeRefreshLayout.setRefreshing(false);
            if (newList != null && newList.size() > 0) {
                listMessages.clear();
                listMessages.addAll(newList);
                Collections.sort(listMessages, new CustomComparator());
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
                            // The user answers once the list is shown, so the answer is applied
                            // to the shown messages, on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoSaveFunctionality(listMessages);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override//refused
                        public void permissionRefused() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoSaveOffFunctionality(listMessages);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
            pageCount++;
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSwipeRefreshLayout.setRefreshing(false);
            // The list is replaced and re-sorted on every run, not only when rows came back, on the
            // UI thread that the adapter reads it from.
            listMessages.clear();
            listMessages.addAll(newList);
            Collections.sort(listMessages, new CustomComparator());
            if (listMessages != null && listMessages.size() >= 0) {
                showBlankChatScreen();
                if (unreadPos > -1) {
                    recyclerViewChat.scrollToPosition(unreadPos);
                } else {
                    recyclerViewChat.scrollToPosition(listMessages.size() - 1);
                }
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
        protected SendMessage doInBackground(SendMessage... params) {
            response = params[0];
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
            // Own messages count as already downloaded; others' need a download.
            if (msg.getUserId().equalsIgnoreCase(user.getObjectId())) {
                msg.setDownload(true);
            } else {
                msg.setDownload(false);
            }
            GroupActivity.isUpdateRoom = false;
            // This device's echo: the local row is updated, the shown row with the same tempChatId
            // replaced, and for an own file whose message is still empty the row joins localList
            // and the upload starts.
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
                if (!response.getData().getMessageType().equalsIgnoreCase("0") &&
                        response.getData().getMessage().equalsIgnoreCase("") &&
                        (msg.getUserId().equalsIgnoreCase(user.getObjectId()))) {
                    localList.add(msg);
                    uploadFileToServer(response.getData().getLocalPath(), response
                            .getData().getId());
                }
            } else {
                // Echoes already in the database are ignored here.
                if (dataSource.isMessagePresent(response) == -1) {
                    // In the foreground the row is stored with third argument 0 and appended to
                    // the list; in the background with 1 and not shown. Others' file messages with
                    // a name are downloaded when auto-save is on.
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
                        if (!response.getData().getMessageType().equalsIgnoreCase("0") &&
                                user.getAutoSavePhotos() && response.getData().getMessage() != null &&
                                !response.getData().getMessage().equals("") &&
                                !response.getData().getUserId().equalsIgnoreCase(user.getObjectId())) {
                            downloadFileFromServer(msg);
                        }
                        // Incoming messages join the shown list only while the app is in the
                        // foreground. In the background they are only stored. The list is the
                        // adapter's, so the row is added and told as inserted on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listMessages.add(msg);
                                adapter.notifyItemInserted(listMessages.size() - 1);
                            }
                        });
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

        /**
         * Only in the foreground: echoes from another device go through updateLastMessageGroup;
         * this device's echo, or one without a token, marks the chat read here and scrolls to the
         * end.
         */
        protected void onPostExecute(SendMessage result) {
            super.onPostExecute(result);
            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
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
            Intent intent = new Intent(StartChatActivity.this, GroupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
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
            GroupActivity.isUpdateRoom = true;
            dataSource.unReadGroupMessage(groupID, user.getObjectId());
            GroupDetail groupDetail = chatHeader;
            groupDetail.setUnreadMsg("0");
            dataSource.updateUnreadGroupCount(groupDetail);
            if (listMessages.size() > 0) {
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
            finish();
        }
    }
}
