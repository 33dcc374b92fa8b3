/*
 * Shows the signed-in user's chat groups newest-first and keeps that list, a per-user local
 * database and the server in step. Each resume reads the list from the database off the main
 * thread. If the database is empty and the device is online, one HTTP request fetches all groups
 * and messages, stores them and then connects the socket. While resumed, socket listeners apply
 * incoming messages, deletions, exits and member changes to the database and the shared groupList,
 * then refresh the adapter on the UI thread. Swiping a row sends a delete or exit request, and the
 * reply triggers folder, database and list removal.
 */
package com.brinovik.app.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.GroupListAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.DeleteGroup.DeleteGroup;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeader;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.GroupList.GroupList;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.modification.models.SendMessage.SendMessage;
import com.brinovik.app.android.services.DownloadingService;
import com.brinovik.app.android.services.NotificationModel;
import com.brinovik.app.android.services.NotificationUtils;
import com.brinovik.app.android.services.UploadService;
import com.brinovik.app.android.services.synGroupChatDataService;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GroupActivity extends BaseActivity implements GroupListAdapter.OnKickListener, ConnectivityReceiver.OnNetworkAvailableListener {
    private static final String TAG = GroupActivity.class.getSimpleName();
    /**
     * Bound to this activity in onCreate and unbound in onDestroy; it reports connectivity changes
     * through onNetworkAvailable and onNetworkUnavailable.
     */
    private ConnectivityReceiver netReceiver;
    /**
     * App-wide socket fetched in invokeSocket; it stays null until the first resume, which is why
     * every emit checks for null and for a live connection first.
     */
    private Socket mSocket;
    /**
     * The single list the adapter displays. Background tasks build a fresh sorted copy and swap it
     * in here, while socket handlers patch entries in place, so the adapter must be notified after
     * every change.
     */
    private List<GroupDetail> groupList = new ArrayList<GroupDetail>();
    private PUser user;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GroupListAdapter groupAdapter;
    private DatabaseHelper dataSource;
    private ProgressDialog proDialog;
    private RelativeLayout lay_noConversations;
    /**
     * Screen density, published as a static so other classes can read it once initView has run.
     */
    public static float density;
    /**
     * True from the first onResume after a create or pause until onPause. It gates the one-time
     * socket setup in onResume and is half of the isOnScreen check that guards dialogs.
     */
    private boolean isResumed;
    /**
     * Static so the value survives while another activity is on top. onSelect(true) sets it just
     * before leaving this screen, and the next onResume clears it, reconnects and reloads from the
     * database.
     */
    public static boolean isUpdateRoom = false;
    /**
     * Position of the row picked for removal, or -1 for none. leftGroupFolder and
     * updateDatabaseGroupLeft index groupList with it later, so the list must not be reordered
     * between the swipe and the reply.
     */
    private int selectPos = -1;
    private SharedPreferences preferences;
    private SwipeMenuListView listConversations;
    /**
     * Sent as the page parameter by getGroupList; as an int field it starts at 0.
     */
    private int pageCount;

    /**
     * Registered in onStart and unregistered in onStop, so "getMessage" local broadcasts only
     * reach the list while the activity is visible.
     */
    private BroadcastReceiver receiverMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("getMessage")) {
                    Log.e(TAG, "onReceive getMessage");
                    // The broadcast carries the message as a serializable NotificationModel under
                    // the "message" key.
                    NotificationModel model = (NotificationModel) intent.getSerializableExtra("message");
                    addMeassageToGroup(model);
                    // Delivery is acknowledged only for messages written by someone else; the
                    // user's own messages need no receipt.
                    if (!model.getUser_id().equals(user.getObjectId())) {
                        deliverChat(model.get_id(), user.getObjectId());
                    }
                }
            }
        }
    };

    /**
     * Ends the pull-to-refresh spinner.
     */
    void onItemsLoadComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pull-to-refresh stops the spinner at once; it fetches nothing, because the socket and sync
     * service already keep the list current.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onItemsLoadComplete();
        }
    };

    /**
     * Each call builds a new adapter over the same groupList object, so later notifyDataSetChanged
     * calls on the stored adapter still reflect list edits. It also closes any progress dialog,
     * which is how the first-load spinner ends. It posts to the UI thread because it is also
     * reached from network callbacks.
     */
    private void setGroupInfoDetail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupAdapter = new GroupListAdapter(GroupActivity.this, groupList, GroupActivity.this);
                listConversations.setAdapter(groupAdapter);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Switches between the empty-state layout and the list, depending on whether groupList has any
     * entries.
     */
    private void manageBackground() {
        if (groupList.size() > 0) {
            updateRoomsUI(true);
        } else {
            updateRoomsUI(false);
        }
    }

    /**
     * Applies a pushed message to the matching group row. The match is a linear search on group
     * id, and an empty list or no match leaves everything untouched.
     */
    private void addMeassageToGroup(final NotificationModel model) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (groupList.size() > 0) {
                    int pos = -1;
                    for (int index = 0; index < groupList.size(); index++) {
                        if (model.getGroup_id().equals(groupList.get(index).getGroupId())) {
                            pos = index;
                            break;
                        }
                    }
                    if (pos >= 0) {
                        groupList.get(pos).setUnreadMsg(model.getUnread_msg());
                        groupList.get(pos).setLastMessage(model.getMessage());
                        // The message time is written to all four date fields. Because
                        // CustomComparator sorts on updatedAt, this moves the group to the top
                        // after the sort below.
                        String createdAt = model.getCreated_at();

                        groupList.get(pos).setMimeType(model.getMime_type());
                        groupList.get(pos).setMessageType(model.getMessage_type_id());
                        groupList.get(pos).setMsgDate(createdAt);
                        groupList.get(pos).setCodeDate(createdAt);
                        groupList.get(pos).setCreatedAt(createdAt);
                        groupList.get(pos).setUpdatedAt(createdAt);
                        // The change is saved to the database before re-sorting, so a later reload
                        // from the database gives the same order.
                        dataSource.updateGroup(groupList.get(pos));
                        Collections.sort(groupList, new CustomComparator());
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, which keeps registrations balanced across
        // visibility changes.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverMessage, new IntentFilter("getMessage"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered can throw IllegalArgumentException, so
        // that case is caught and logged.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverMessage);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows the list and hides the empty-state layout; false does the reverse.
     */
    private void updateRoomsUI(boolean rooms) {
        if (rooms) {
            lay_noConversations.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            lay_noConversations.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooms);
        // Opens the app's private preference file for this activity.
        preferences = getSharedPreferences("ByTexto_Preferences", Context.MODE_PRIVATE);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.GroupActivity));

        // Nammu must be initialised before deleteFolder can request the storage permission through
        // it.
        Nammu.init(this);
        user = (PUser) ParseUser.getCurrentUser();
        netReceiver = new ConnectivityReceiver(this);
        netReceiver.bind(this);
        netReceiver.setOnNetworkAvailableListener(this);
        // The database is opened per user, as "Brinovik_" followed by the user's object id and
        // ".db". Without a current user dataSource stays null, and every later task that reads it
        // relies on a user being signed in.
        if (user != null && user.getObjectId() != null) {
            dataSource = DatabaseHelper.getInstance(GroupActivity.this, "Brinovik_" + user.getObjectId().toString() + ".db");
        }
        // Views and listeners are set up before onResume starts any loading.
        initView();
    }

    private void initView() {
        View viewToolbar = findViewById(R.id.lay_action_bar);
        ImageView img_left = viewToolbar.findViewById(R.id.ic_left);
        ImageView img_right = viewToolbar.findViewById(R.id.ic_right);
        TextView tv_title = viewToolbar.findViewById(R.id.tv_title);
        TextView tv_sub_title = viewToolbar.findViewById(R.id.tv_subtitle);
        lay_noConversations = findViewById(R.id.lay_no_rooms);

        tv_title.setText(getString(R.string.brinovik_rooms));
        tv_sub_title.setVisibility(View.GONE);
        img_left.setImageResource(R.drawable.ic_profile);

        // onSelect(true) makes the next onResume reload from the database, so groups created on
        // the selection screen appear on return.
        img_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelect(true);
                openRoomSelectionActivity();
            }
        });

        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile screen may change group data too, so the same reload flag is set
                // before leaving.
                onSelect(true);
                Intent intent = new Intent(GroupActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });
        // Stored as a static so that other classes can use it for unit conversions.
        density = getResources().getDisplayMetrics().density;
        mSwipeRefreshLayout = findViewById(R.id.srl_conversation);
        mSwipeRefreshLayout.setOnRefreshListener(refreshListener);
        listConversations = findViewById(R.id.lv_conversations);
        // Gives every row one swipe action, the remove button, at 110dp wide.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(104, 168,
                        255)));
                // set item width
                deleteItem.setWidth(dp2px(110));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_remove);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listConversations.setMenuCreator(creator);
        // The menu has only one item, so index 0 is the remove action; it goes through onKick
        // exactly like the adapter's kick callback.
        listConversations.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // delete
                        onKick(position);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Rows open only by swiping left, which matches the single remove button.
        listConversations.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        // Opening a group marks it as the current group for other code. It also sets the reload
        // flag, so last-message changes made inside the chat show up on return.
        listConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                onSelect(true);
                Constants.CURRENT_GROUP = groupList.get(position).getGroupId();
                Intent intent = new Intent(GroupActivity.this, StartChatActivity.class);
                intent.putExtra("room_id", groupList.get(position).getGroupId());
                intent.putExtra("GROUP_CODE", groupList.get(position).getCode());
                intent.putExtra("GroupDetails", groupList.get(position));
                // Passed as a string "-1" rather than an int; StartChatActivity reads it under
                // that key.
                intent.putExtra("SelectPos", "-1");
                startActivity(intent);
            }
        });
        // Binds the adapter to the list even before any data loads. The list is empty at first and
        // fills once a load task swaps data in.
        setGroupInfoDetail();
    }

    /**
     * Converts dp to pixels for the current display. For example, 110dp at density 2.0 gives 220
     * pixels, which becomes the swipe button width.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Called on every path that needs the socket. It takes the single instance held by the
     * application and asks it to connect.
     */
    private void invokeSocket() {
        mSocket = ByTextoApplication.getAppInstance().getSocket();
        mSocket.connect();
    }

    /**
     * Tells the server which socket belongs to this user. If the socket is not connected, the
     * update is dropped silently rather than queued.
     */
    private void sendSocketId(String socketId) {
        if (user != null && user.getObjectId() != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.accumulate("user_id", user.getObjectId());
                obj.accumulate("socket_id", socketId);
                if (mSocket != null) {
                    if (mSocket.connected()) {
                        mSocket.emit("set_latest_update", obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The token can be null before Firebase has issued one; in that case registration is skipped
     * and only logged, and the next socket connect tries again.
     */
    private void registerDeviceToken() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        if (deviceToken != null) {
            sendRegistrationToServer(deviceToken);
        } else {
            Log.e(TAG, "The registrationDeviceToken is NULL");
        }
    }

    /**
     * Registers the push token with the server over the socket, so it needs an open connection and
     * otherwise does nothing.
     */
    private void sendRegistrationToServer(String deviceToken) {
        if (user != null && user.getObjectId() != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.accumulate("user_id", user.getObjectId());
                obj.accumulate("device_token", deviceToken);
                obj.accumulate("token_type", "1");
                if (mSocket != null) {
                    if (mSocket.connected()) {
                        mSocket.emit("addDeviceToken", obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests a page of up to "1000" groups over the socket. The values go as strings because
     * accumulate stores them as given.
     */
    private void getGroupList() {
        if (user != null && user.getObjectId() != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.accumulate("user_id", user.getObjectId());
                obj.accumulate("limit", "1000");
                obj.accumulate("page", "" + pageCount);
                if (mSocket != null) {
                    if (mSocket.connected()) {
                        mSocket.emit("getList", obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Starting the activity is wrapped so that a launch failure is only logged instead of crashing
     * the list screen.
     */
    private void openRoomSelectionActivity() {
        try {
            Intent intent = new Intent(GroupActivity.this, SelectionGroupActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After returning from another screen, the list is reloaded from the database, without the
        // first-load network fetch that load() may start.
        if (isUpdateRoom) {
            isUpdateRoom = false;
            invokeSocket();
            reloadData();
        } else {
            load();
        }
        // Runs once after each create or pause: it connects the socket, installs the listeners
        // when online, clears the badge and starts the sync service. For example, coming back from
        // a chat runs both this block and the reload above, because onPause reset isResumed.
        if (!isResumed) {
            isResumed = true;
            invokeSocket();
            loadRestData();
            startSynData();
        }
        // Registered on every resume and unregistered in onPause, so the sync service's completion
        // broadcast only refreshes a screen in the foreground.
        IntentFilter messageFilter = new IntentFilter("com.brinovik.app.android.services.synGroupChatDataService");
        LocalBroadcastManager.getInstance(this).registerReceiver(synReciever, messageFilter);
    }

    /**
     * The sync service reports through a local broadcast; only a RESULT_OK result code re-reads
     * the groups it wrote to the database.
     */
    private BroadcastReceiver synReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "GROUPLISTUPDATE  : Receiver");
            if (intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) == Activity.RESULT_OK) {
                new updateGroupList().execute();
            }
        }
    };

    /**
     * Reads and sorts all groups from the database in the background, then replaces groupList and
     * rebinds the adapter on the main thread.
     */
    private class updateGroupList extends AsyncTask<Void, Void, Void> {
        List<GroupDetail> tempGrouplist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            tempGrouplist = dataSource.getAllGroup();
            Collections.sort(tempGrouplist, new CustomComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            groupList.clear();
            groupList.addAll(tempGrouplist);
            setGroupInfoDetail();
            manageBackground();
        }
    }

    /**
     * Marks this screen as the current group, so messages arriving here are not treated as
     * belonging to an open chat, and resets the launcher badge to 0.
     */
    private void loadRestData() {
        loadSocketUpdateData();
        Constants.CURRENT_GROUP = "GroupActivity";
        ShortcutBadger.applyCount(GroupActivity.this, 0);

    }

    /**
     * Socket listeners are installed only when a connection exists. The first-load paths install
     * them later once data is ready.
     */
    private void loadSocketUpdateData() {
        if (isConnection(GroupActivity.this)) {
            enableSocketFile();
        }
    }

    /**
     * The class created here is the AsyncTask getGroupList, not the socket method with the same
     * name.
     */
    private void load() {
        new getGroupList().execute();
    }

    private void reloadData() {
        new getUpdateGroupList().execute();
    }

    private void enableSocketFile() {
        // Guards against double registration. This method is called from onResume, loadingDatabase
        // and loadFirstTimeData, and without the guard each message would be handled once per
        // registration.
        if (mSocket.listeners("chatsend_v2").contains(recieverMsg)) return;
        // On every connect or reconnect, the socket id and push token are sent to the server
        // again.
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("Socket Connect", "Socket Connect");
                if (mSocket.id() != null) {
                    if (mSocket.connected()) {
                        sendSocketId(mSocket.id().toString());
                        registerDeviceToken();
                    }
                }
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("Socket Connect", "Socket Disconnect");
            }
        });

        mSocket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("Socket Connect", "Socket Reconnect");
            }
        });

        // Server-sent event that carries a socketId. The payload id is used only while the client
        // has not yet learned its own id.
        mSocket.on("connected", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("Socket Connect", "Socket Connect");
                JSONObject data = (JSONObject) args[0];
                if (mSocket.id() == null) {
                    try {
                        // getString throws JSONException when the key is missing, and the catch
                        // below handles that case.
                        if (data.getString("socketId") != null) {
                            String socketId = data.getString("socketId");
                            sendSocketId(socketId);
                            registerDeviceToken();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mSocket.on("groupdelete", groupDelete);
        mSocket.on("exitroom", leftGroup);
        mSocket.on("adddevicetoken", addDeviceToken);
        mSocket.on("latestUpdateddata", latestUpdateddata);
        mSocket.on("chatsend_v2", recieverMsg);
        mSocket.on("deletechatV2", deleteChatMessage);
        mSocket.on("getudpateDeliverV2", deliverChat);
        mSocket.on("newmember", newMember);
        mSocket.on("removemember", removemember);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so dialogs and dismissals started from background callbacks see the
        // screen as gone.
        isResumed = false;
        // Listeners are removed only when the socket is connected and has an id. Otherwise they
        // stay registered, and the guard in enableSocketFile stops the next resume from adding
        // them again.
        if (mSocket != null && mSocket.id() != null) {
            if (mSocket.connected()) {
                disableSocket();
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(synReciever);
    }

    /**
     * off with a listener removes just that listener. off with only an event name removes every
     * listener on it, which is needed for the anonymous connect, disconnect, reconnect and
     * connected handlers.
     */
    private void disableSocket() {

        mSocket.off("removemember", removemember);
        mSocket.off("groupdelete", groupDelete);
        mSocket.off("exitroom", leftGroup);
        mSocket.off("adddevicetoken", addDeviceToken);
        mSocket.off("latestUpdateddata", latestUpdateddata);
        mSocket.off(Socket.EVENT_CONNECT);
        mSocket.off(Socket.EVENT_DISCONNECT);
        mSocket.off("reconnect");
        mSocket.off("connected");
        mSocket.off("chatsend_v2", recieverMsg);
        mSocket.off("deletechatV2", deleteChatMessage);
        mSocket.off("getudpateDeliverV2", deliverChat);
        mSocket.off("newmember", newMember);
    }

    /**
     * Reply to this user's groupDelete request, run on the socket thread. The JSON error field is
     * checked first and then checked again as a string on the parsed DeleteGroup.
     */
    private Emitter.Listener groupDelete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];

            try {

                if (data.getInt("error") == 0) {
                    // Cleared on success, because the success path finds the row again by group id
                    // rather than by position.
                    selectPos = -1;
                    Gson gson = new Gson();
                    final DeleteGroup delResponse = gson.fromJson(data.toString(), DeleteGroup.class);
                    if (Integer.parseInt(delResponse.getError()) == 0) {
                        dismissProgressDialog();
                        onDeleteGroup(delResponse);
                    }
                } else {
                    // On failure the server's message is shown. Confirming the dialog still
                    // removes the group locally, using the swiped position kept in selectPos.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UIUtils.displayAlertMessageTwo(GroupActivity.this,
                                        getString(R.string.dialog_error_title),
                                        data.getString("message"),
                                        getString(R.string.yes_text), getString(R.string.no_text),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0,
                                                                int arg1) {
                                                dismissProgressDialog();
                                                if (selectPos >= 0) {
                                                    new leftGroupFolder().execute();
                                                }
                                            }
                                        }, true);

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
     * Moves to the UI thread because AsyncTask instances are started from the main thread here.
     */
    private void onDeleteGroup(final DeleteGroup response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Integer.parseInt(response.getError()) == 0) {
                    new deleteFolder().execute(response);
                }
            }
        });
    }

    /**
     * Final step of the delete, exit and member-removal chains. It deletes the group's chat rows
     * and then the group row for every entry whose id matches, ignoring case, and keeps the last
     * match so that it can be removed from the list on the UI thread.
     */
    private class updateDatabaseGroupDelete extends AsyncTask<String, Void, Void> {
        GroupDetail deleted;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            String groupId = params[0];
            for (int index = 0; index < groupList.size(); index++) {
                if (groupList.get(index).getGroupId().equalsIgnoreCase(groupId)) {
                    dataSource.deleteGroupChat(groupList.get(index).getGroupId());
                    dataSource.deleteGroup(groupList.get(index));
                    deleted = groupList.get(index);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissProgressDialog();
            // Removes by object rather than by position, so the entry is found even if the list
            // was re-sorted while the task ran.
            groupList.remove(deleted);
            groupAdapter.notifyDataSetChanged();
            if (groupList.size() == 0) {
                updateRoomsUI(false);
            }
        }
    }

    /**
     * Handles a confirmed exit by the current user. It finds the first row whose id matches the
     * response's group id, deletes that group's media folder and returns the id; an empty string
     * means no row matched, and the chain stops there.
     */
    private class leftFolder extends AsyncTask<DeleteGroup, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(DeleteGroup... params) {
            DeleteGroup dGroup = params[0];
            String groupId = "";
            for (int index = 0; index < groupList.size(); index++) {
                if (groupList.get(index).getGroupId().equalsIgnoreCase(dGroup.getData().getGroupId())) {
                    groupId = groupList.get(index).getGroupId();
                    String folderName;
                    folderName = "/Brinovik/." + groupList.get(index).getGroupId();
                    deleteFolder(folderName);
                    break;
                }
            }
            return groupId;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!s.equalsIgnoreCase(""))
                new updateDatabaseGroupDelete().execute(s);
        }
    }

    /**
     * Fallback removal by position after the server reported an error. Callers start it only when
     * selectPos is 0 or more.
     */
    private class leftGroupFolder extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String folderName;
            // Media for each group lives in a hidden, dot-prefixed folder named after the group
            // id.
            folderName = "/Brinovik/." + groupList.get(selectPos).getGroupId();
            deleteFolder(folderName);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The database and list cleanup is chained after the folder delete, so both run in
            // order and neither blocks the main thread.
            new updateDatabaseGroupLeft().execute();
        }
    }

    /**
     * Deletes the chats and row of the group at selectPos, then removes that position from the
     * list and resets selectPos to -1 so a later reply cannot reuse it.
     */
    private class updateDatabaseGroupLeft extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            dataSource.deleteGroupChat(groupList.get(selectPos).getGroupId());
            dataSource.deleteGroup(groupList.get(selectPos));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            groupList.remove(selectPos);
            selectPos = -1;
            groupAdapter.notifyDataSetChanged();
            if (groupList.size() == 0) {
                updateRoomsUI(false);
            }
        }
    }

    /**
     * Handles the server removing this user from a group. It matches on the response's group id,
     * deletes the group's folder and passes the id on to the shared database cleanup.
     */
    private class removedMemberFolder extends AsyncTask<DeleteGroup, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(DeleteGroup... params) {
            DeleteGroup dGroup = params[0];
            String groupId = "";
            for (int index = 0; index < groupList.size(); index++) {
                if (groupList.get(index).getGroupId().equalsIgnoreCase(dGroup.getData().getGroupId())) {
                    groupId = groupList.get(index).getGroupId();
                    String folderName;
                    folderName = "/Brinovik/." + groupList.get(index).getGroupId();
                    deleteFolder(folderName);
                    break;
                }
            }
            return groupId;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!s.equalsIgnoreCase(""))
                new updateDatabaseGroupDelete().execute(s);
        }
    }

    /**
     * Handles a confirmed group deletion. Unlike the exit and member-removal tasks, it matches
     * rows on the response's data id rather than its group id.
     */
    private class deleteFolder extends AsyncTask<DeleteGroup, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(DeleteGroup... params) {
            DeleteGroup dGroup = params[0];
            String groupId = "";
            for (int index = 0; index < groupList.size(); index++) {
                if (groupList.get(index).getGroupId().equalsIgnoreCase(dGroup.getData().getId())) {
                    groupId = groupList.get(index).getGroupId();
                    String folderName;
                    folderName = "/Brinovik/." + groupList.get(index).getGroupId();
                    deleteFolder(folderName);
                    break;
                }
            }
            return groupId;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!s.equalsIgnoreCase(""))
                new updateDatabaseGroupDelete().execute(s);
        }
    }

    /**
     * When a member joins, the group's counter in the database is updated with
     * updateReadCountPlus. The in-memory list is left unchanged until the next reload.
     */
    private Emitter.Listener newMember = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    Gson gson = new Gson();
                    final GroupHeader response = gson.fromJson(data.toString(), GroupHeader.class);
                    if (Integer.parseInt(response.getError()) == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, so this database write happens on the
                                // main thread.
                                dataSource.updateReadCountPlus(response.getData().getGroupId());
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
     * New chat message pushed over the socket. Delivery is acknowledged straight away for messages
     * from others, and the message is then saved by a task started from the main thread.
     */
    private Emitter.Listener recieverMsg = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];

            try {
                if (data.getInt("error") == 0) {
                    Gson gson = new Gson();
                    final SendMessage response = gson.fromJson(data.toString(), SendMessage.class);
                    if (!response.getData().getUserId().equals(user.getObjectId())) {
                        deliverChat(response.getData().getId(), user.getObjectId());
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "onReceive recieverMsg");
                            new storeChatDatabase().execute(response);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Saves one pushed message and decides which device should handle its media. The sending
     * device uploads the file, and receiving devices may download it.
     */
    private class storeChatDatabase extends AsyncTask<SendMessage, Void, SendMessage> {

        SendMessage response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected SendMessage doInBackground(SendMessage... params) {
            response = params[0];

            MessageChat chatMessage = new MessageChat();
            chatMessage.setTempChatId(response.getData().getTempChatId());
            chatMessage.setGroupId(response.getData().getGroupId());
            chatMessage.setSno(response.getData().getSno());
            chatMessage.setChatId(response.getData().getId());
            chatMessage.setUserId(response.getData().getUserId());

            chatMessage.setMessage(response.getData().getMessage());
            chatMessage.setMessageType(response.getData().getMessageType());
            chatMessage.setCreatedAt(response.getData().getCreatedAt());
            chatMessage.setNickname(response.getData().getNickname());
            chatMessage.setUserImage(response.getData().getUserImage());
            chatMessage.setMimeType(response.getData().getMimeType());
            chatMessage.setThumbnailKey(response.getData().getThumbnailKey());
            chatMessage.setLocalPath(response.getData().getLocalPath());
            // The per-message unread count is stored as 0 and the upload flag as true, because the
            // message already exists on the server.
            chatMessage.setUnReadMessage(0);
            chatMessage.setUpload(true);
            // A message from the current user counts as already downloaded, since its file is on
            // this device; other users' files start as not downloaded.
            if (chatMessage.getUserId().equalsIgnoreCase(user.getObjectId())) {
                chatMessage.setDownload(true);
            } else {
                chatMessage.setDownload(false);
            }
            // Cleared so that a resume caused only by this push does not reload the whole list.
            isUpdateRoom = false;
            // An FCM token equal to this device's token means the message was sent from this
            // device. Its pending local row is updated instead of a new row being added.
            if (response.getData().getFcmToken() != null && response.getData().getFcmToken()
                    .equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                dataSource.updateLocalMessage(chatMessage, 0);
                if (!response.getData().getMessageType().equalsIgnoreCase("0"))
                    if (chatMessage.getUserId().equalsIgnoreCase(user.getObjectId())) {
                        StartChatActivity.localList.add(chatMessage);
                        uploadFileToServer(response.getData().getLocalPath(), response.getData().getId());
                    }
            } else {
                // Store only messages not yet saved, while the app is in the foreground
                if (dataSource.isMessagePresent(response) == -1
                        && !NotificationUtils.isAppIsInBackground(getApplicationContext())) {

                    // The local row id is the current time in milliseconds.
                    String messageId = String.valueOf(System.currentTimeMillis());
                    // The last flag is 1 only when auto-save is on and storage permission is
                    // already granted; otherwise it is 0. For example, auto-save on without
                    // permission stores 0.
                    if (user.getAutoSavePhotos()) {
                        if (ContextCompat.checkSelfPermission(GroupActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            dataSource.addChatMessage(messageId, chatMessage, 1, 1);
                        } else {
                            dataSource.addChatMessage(messageId, chatMessage, 1, 0);
                        }
                    } else {
                        dataSource.addChatMessage(messageId, chatMessage, 1, 0);

                    }

                    // Media from other users is downloaded only when auto-save is on and the
                    // message field, which holds the file reference, is not empty.
                    if (!response.getData().getMessageType().equalsIgnoreCase("0")) {
                        if (user.getAutoSavePhotos()) {
                            if (response.getData().getMessage() != null && !response.getData().getMessage().equals("")) {
                                if (!response.getData().getUserId().equalsIgnoreCase(user.getObjectId())) {
                                    downloadFileFromServer(chatMessage);
                                }
                            }
                        }
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(SendMessage result) {
            super.onPostExecute(result);
            // The group row is refreshed only for messages from another device with a non-null
            // token. A message with a null token is saved above but leaves the list as it is.
            if (response.getData().getFcmToken() != null && !response.getData().getFcmToken()
                    .equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                new updateLastMessageGroup().execute(result);
            }
        }
    }

    /**
     * Updates the group row for a message that has just been saved. The unread count is read back
     * from the database, and the in-memory entry is patched so the list matches without a full
     * reload.
     */
    private class updateLastMessageGroup extends AsyncTask<SendMessage, Void, Void> {
        SendMessage response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(SendMessage... params) {
            response = params[0];
            // Counting from the database keeps the badge right even when several pushes arrive
            // before the list refreshes.
            int unreadMsgCount = dataSource.getUnreadMessageCount(response.getData().getGroupId());

            dataSource.updateLastGroupMessage(response, String.valueOf(unreadMsgCount));
            if (groupList.size() > 0) {
                for (int index = 0; index < groupList.size(); index++) {
                    if (response.getData().getGroupId().equals(groupList.get(index).getGroupId())) {
                        groupList.get(index).setUnreadMsg(String.valueOf(unreadMsgCount));
                        groupList.get(index).setLastMessage(response.getData().getMessage());
                        groupList.get(index).setMimeType(response.getData().getMimeType());
                        groupList.get(index).setMessageType(response.getData().getMessageType());
                        groupList.get(index).setMsgDate(response.getData().getCreatedAt());
                        groupList.get(index).setCodeDate(response.getData().getCreatedAt());

                        // updatedAt takes the message time, so the sort in onPostExecute moves
                        // this group to the top.
                        groupList.get(index).setCreatedAt(response.getData().getCreatedAt());
                        groupList.get(index).setUpdatedAt(response.getData().getCreatedAt());
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Sorting and refreshing happen on the UI thread, after the entry was updated in the
            // background.
            Collections.sort(groupList, new CustomComparator());
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the first full download in the background. Each group is inserted or updated, then
     * each of its messages; after that the whole list is read back from the database so order and
     * content match what later loads will see.
     */
    private class loadingDatabase extends AsyncTask<GroupList, Void, Void> {
        List<GroupDetail> tempGrouplist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(GroupList... parm) {
            GroupList listArr = parm[0];
            List<GroupDetail> groupListArr = new ArrayList<GroupDetail>();
            groupListArr.addAll(listArr.getData());


            for (int index = 0; index < groupListArr.size(); index++) {
                dataSource.insertUpdateGroup(groupListArr.get(index));

                List<MessageChat> mListArr = new ArrayList<MessageChat>();
                mListArr.addAll(groupListArr.get(index).getData());
                for (int msg = 0; msg < mListArr.size(); msg++) {
                    // Message rows get a local id from the current time. The last flag follows the
                    // user's auto-save setting: 1 when it is on, 0 when it is off.
                    String messageId = String.valueOf(System.currentTimeMillis());
                    if (user.getAutoSavePhotos()) {
                        dataSource.insertUpdateChatMessage(messageId, mListArr.get(msg), 0, 1);
                    } else {
                        dataSource.insertUpdateChatMessage(messageId, mListArr.get(msg), 0, 0);
                    }
                }
                // Records the server's current time for this group, so later syncs can ask only
                // for changes after it.
                dataSource.SyncDataByDate(groupListArr.get(index).getGroupId(), user.getObjectId().toString(), listArr.getCurrentTime());
            }
            tempGrouplist = dataSource.getAllGroup();
            Collections.sort(tempGrouplist, new CustomComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            groupList.clear();
            groupList.addAll(tempGrouplist);
            // The socket and its listeners start only after the database holds the initial data,
            // so pushed updates find their groups.
            invokeSocket();
            enableSocketFile();
            setGroupInfoDetail();
            manageBackground();
        }
    }

    /**
     * Default load on resume. If the database has groups, they are shown and the sync service
     * started; if it is empty and the device is online, the first-time HTTP fetch runs. Offline
     * with an empty database, the list is left as it is.
     */
    private class getGroupList extends AsyncTask<Void, Void, Void> {

        List<GroupDetail> tempGrouplist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            tempGrouplist = dataSource.getAllGroup();
            // Resort the list by date
            Collections.sort(tempGrouplist, new CustomComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            groupList.clear();
            groupList.addAll(tempGrouplist);
            if (tempGrouplist.size() > 0) {
                setGroupInfoDetail();
                manageBackground();
                startSynData();
            } else {
                if (isConnection(GroupActivity.this)) {
                    if (tempGrouplist.size() == 0) {
                        loadFirstTimeData();
                    }
                }
            }
        }
    }

    /**
     * Same read, sort and swap as the default load, but never falls back to the network fetch; it
     * is used after returning from another screen.
     */
    private class getUpdateGroupList extends AsyncTask<Void, Void, Void> {
        List<GroupDetail> tempGrouplist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            tempGrouplist = dataSource.getAllGroup();
            Collections.sort(tempGrouplist, new CustomComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            groupList.clear();
            groupList.addAll(tempGrouplist);
            setGroupInfoDetail();
            manageBackground();
        }
    }

    /**
     * Tells the server that this user has received the given chat id. It does nothing when the
     * socket is not connected.
     */
    private void deliverChat(String chatId, String userId) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("chat_id", chatId);
            obj.accumulate("user_id", userId);
            if (mSocket != null) {
                if (mSocket.connected()) {
                    mSocket.emit("setudpateDeliverV2", obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares its name with the method above, which Java allows because fields and methods are
     * looked up separately. This listener only logs the server's reply.
     */
    private Emitter.Listener deliverChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            Log.e(TAG, "Deliver Chat Response" + data.toString());
        }
    };

    /**
     * Entry point for removing a row, from both the swipe menu and the adapter. The position is
     * kept so that reply handlers can find the row after the round trip.
     */
    @Override
    public void onKick(int selectPos) {
        this.selectPos = selectPos;
        openDialog(selectPos);
    }

    /**
     * Sets the static reload flag read by the next onResume.
     */
    @Override
    public void onSelect(Boolean aBoolean) {
        isUpdateRoom = aBoolean;
    }

    /**
     * Shown only while the screen is in front. If the current user both created the group and owns
     * this row, confirming sends a delete; in every other case it sends an exit. All three dialogs
     * use the same text.
     */
    private void openDialog(final int pos) {
        if (isOnScreen()) {
            if (groupList.get(pos).getCreator().equals(ParseUser.getCurrentUser().getObjectId())) {
                if (groupList.get(pos).getUser_id().equals(ParseUser.getCurrentUser().getObjectId())) {
                    // Display Dialog
                    UIUtils.displayAlertMessageTwo(this,
                            getString(R.string.delete_room),
                            getString(R.string.delete_group),
                            getString(R.string.yes_text), getString(R.string.no_text),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    if (isConnection(GroupActivity.this)) {
                                        // The progress dialog stays open until a reply handler, a
                                        // send failure or setGroupInfoDetail closes it.
                                        proDialog = UIUtils
                                                .createProgressDialog(GroupActivity.this, false);
                                        deleteGroup(groupList.get(pos).getGroupId(), groupList.get(pos).getUser_id());
                                    } else {
                                        Toast.makeText(GroupActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, true);
                } else {
                    // Display Dialog
                    UIUtils.displayAlertMessageTwo(this,
                            getString(R.string.delete_room),
                            getString(R.string.delete_group),
                            getString(R.string.yes_text), getString(R.string.no_text),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    if (isConnection(GroupActivity.this)) {
                                        proDialog = UIUtils
                                                .createProgressDialog(GroupActivity.this, false);
                                        leftGroup(groupList.get(pos).getGroupId(), groupList.get(pos).getUser_id());
                                    } else {
                                        Toast.makeText(GroupActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, true);
                }
            } else {
                // Display Dialog
                UIUtils.displayAlertMessageTwo(this,
                        getString(R.string.delete_room),
                        getString(R.string.delete_group),
                        getString(R.string.yes_text), getString(R.string.no_text),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                if (isConnection(GroupActivity.this)) {
                                    proDialog = UIUtils
                                            .createProgressDialog(GroupActivity.this, false);
                                    leftGroup(groupList.get(pos).getGroupId(), groupList.get(pos).getUser_id());
                                } else {
                                    Toast.makeText(GroupActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, true);
            }
        }
    }

    /**
     * Asks the server to delete the whole group. With no live socket, the spinner is closed and a
     * connection error is shown instead.
     */
    private void deleteGroup(String groupId, String userId) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", userId);
            obj.accumulate("group_id", groupId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("groupDelete", obj);
            } else {
                dismissProgressDialog();
                Toast.makeText(GroupActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply to an exitRoom request, which is sent to every member. Only the user who left removes
     * the group locally.
     */
    private Emitter.Listener leftGroup = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];

            try {
                if (data.getInt("error") == 0) {
                    selectPos = -1;
                    Gson gson = new Gson();
                    final DeleteGroup delResponse = gson.fromJson(data.toString(), DeleteGroup.class);
                    if (Integer.parseInt(delResponse.getError()) == 0) {
                        // When another member left, only that group's counter is updated in the
                        // database, through updateReadCountMinus.
                        if (delResponse.getData().getUserId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                            onLeftGroup(delResponse);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dataSource.updateReadCountMinus(delResponse.getData().getGroupId());
                                }
                            });
                        }
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The spinner is closed before the error dialog opens, so the two
                                // are never shown together.
                                dismissProgressDialog();
                                UIUtils.displayAlertMessageTwo(GroupActivity.this,
                                        getString(R.string.dialog_error_title),
                                        data.getString("message"),
                                        getString(R.string.yes_text), getString(R.string.no_text),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0,
                                                                int arg1) {
                                                // Confirming the error dialog still removes the
                                                // group locally by position, when one was selected.
                                                if (selectPos >= 0) {
                                                    new leftGroupFolder().execute();
                                                }
                                            }
                                        }, true);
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
     * Starts the exit chain on the UI thread: folder, then database, then list.
     */
    private void onLeftGroup(final DeleteGroup response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Integer.parseInt(response.getError()) == 0) {
                    new leftFolder().execute(response);
                }
            }
        });
    }

    /**
     * Asks the server to remove this user from the group. It has the same name as the reply
     * listener field, which Java resolves by kind.
     */
    private void leftGroup(String groupId, String userId) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", userId);
            obj.accumulate("group_id", groupId);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("exitRoom", obj);
            } else {
                dismissProgressDialog();
                Toast.makeText(GroupActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server removed this user from a group.
     */
    private Emitter.Listener removemember = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                // Serves as a presence check: getJSONObject throws when "data" is missing or not
                // an object, which skips the removal.
                data.getJSONObject("data");
                final DeleteGroup response = new Gson().fromJson(data.toString(), DeleteGroup.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new removedMemberFolder().execute(response);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("GroupInfo removemember", "Json :" + data.toString());
        }
    };

    /**
     * Closes the progress dialog only while the screen is in front and the dialog is showing;
     * otherwise it does nothing.
     */
    public void dismissProgressDialog() {
        if (isOnScreen()) {
            if (proDialog != null)
                if (proDialog.isShowing()) {
                    proDialog.dismiss();
                }
        }
    }

    /**
     * True while the activity is resumed and not finishing. Dialogs are shown or closed only in
     * that state.
     */
    private boolean isOnScreen() {
        return (!isFinishing() && isResumed);
    }

    /**
     * Batch of group changes from the server, applied on the UI thread. Each server entry is
     * matched to a local row by id, ignoring case; server groups that are not in the local list
     * are ignored.
     */
    private Emitter.Listener latestUpdateddata = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data.getInt("error") == 0) {
                            Log.e("GL latestUpdateddata : ", data.toString());
                            Gson gson = new Gson();
                            GroupList listArr = gson.fromJson(data.toString(), GroupList.class);
                            if (Integer.parseInt(listArr.getError()) == 0) {
                                if (listArr.getData().size() > 0) {
                                    List<GroupDetail> groupListArr = new ArrayList<GroupDetail>();
                                    groupListArr.addAll(listArr.getData());

                                    for (int index = 0; index < groupListArr.size(); index++) {
                                        for (int sub = 0; sub < groupList.size(); sub++) {
                                            if (groupList.get(sub).getGroupId().equalsIgnoreCase(groupListArr.get(index).getGroupId())) {
                                                // A null isGroupDeleted flag leaves the row
                                                // untouched, and so does a null isUserDeleted flag.
                                                if (groupListArr.get(index).getIsGroupDeleted() != null) {
                                                    // A flag of "1" on either field removes the group's
                                                    // folder, its chats, its database row and its list
                                                    // entry.
                                                    if (groupListArr.get(index).getIsGroupDeleted().equalsIgnoreCase("1")) {
                                                        String folderName;
                                                        folderName = "/Brinovik/." + groupList.get(sub).getGroupId();
                                                        deleteFolder(folderName);
                                                        dataSource.deleteGroupChat(groupList.get(sub).getGroupId());
                                                        dataSource.deleteGroup(groupList.get(sub));
                                                        groupList.remove(sub);
                                                    } else {
                                                        if (groupListArr.get(index).getIsUserDeleted() != null) {
                                                            if (groupListArr.get(index).getIsUserDeleted().equalsIgnoreCase("1")) {
                                                                String folderName;
                                                                folderName = "/Brinovik/." + groupList.get(sub).getGroupId();
                                                                deleteFolder(folderName);
                                                                dataSource.deleteGroupChat(groupList.get(sub).getGroupId());
                                                                dataSource.deleteGroup(groupList.get(sub));
                                                                groupList.remove(sub);
                                                            } else {
                                                                // The server entry is stamped with the current
                                                                // user's id before it replaces the row, because
                                                                // openDialog compares user_id to choose between
                                                                // delete and leave.
                                                                groupListArr.get(index).setUser_id(user.getObjectId().toString());
                                                                dataSource.updateGroup(groupListArr.get(index));
                                                                groupList.set(sub, groupListArr.get(index));
                                                                groupAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                }
                                                // Stops after the first match, so removing the
                                                // element at sub cannot shift any item that this
                                                // loop still has to visit.
                                                break;
                                            }
                                        }
                                    }

                                    groupAdapter.notifyDataSetChanged();
                                    // Refreshes the empty-state view, because deletions may have
                                    // emptied the list.
                                    manageBackground();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    //Server Callback
    private Emitter.Listener addDeviceToken = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            Log.e(TAG, " addDeviceToken Server Json :" + data.toString());
        }
    };

    /**
     * A successful chat deletion starts the sync service, which rewrites the database and then
     * triggers synReciever to reload the list.
     */
    private Emitter.Listener deleteChatMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONObject data = (JSONObject) args[0];
            try {
                if (data.getInt("error") == 0) {
                    startSynData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Orders groups newest-first by comparing updatedAt strings in reverse, and puts rows with a
     * null updatedAt last. For example, "B" sorts before "A", and a non-null value sorts before
     * null; the order follows time only when the stored strings sort lexically.
     */
    public class CustomComparator implements Comparator<GroupDetail> {
        @Override
        public int compare(GroupDetail lhs, GroupDetail rhs) {
            String lhsUpdatedAt = "";
            String rhsUpdatedAt = "";
            if (rhs.getUpdatedAt() != null) {
                if (lhs.getUpdatedAt() != null) {
                    rhsUpdatedAt = rhs.getUpdatedAt();
                    lhsUpdatedAt = lhs.getUpdatedAt();
                    return rhsUpdatedAt.compareTo(lhsUpdatedAt);
                } else
                    return 1;
            } else
                return lhs.getUpdatedAt() != null ? -1 : 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the connectivity receiver that was bound in onCreate.
        super.onDestroy();
        netReceiver.unbind(this);
    }

    /**
     * Passes the local file path and chat id to UploadService, which uploads the file outside this
     * activity's lifecycle.
     */
    private void uploadFileToServer(String localFilePath, String chatID) {
        Intent intent = new Intent(this, UploadService.class);
        intent.putExtra("localFilePath", localFilePath);
        intent.putExtra("chatID", chatID);
        startService(intent);
    }

    /**
     * Passes the whole message to DownloadingService as an extra, so the service has everything it
     * needs to fetch the file.
     */
    private void downloadFileFromServer(MessageChat chatMessage) {
        Intent intent = new Intent(this, DownloadingService.class);
        intent.putExtra("chatMessage", chatMessage);
        startService(intent);
    }

    @Override
    public void onNetworkAvailable() {
        Log.e(TAG, "onNetworkAvailable: Internet Available");
        // The socket is reconnected only when it has no id and is not connected, which avoids a
        // second connection attempt.
        if (mSocket.id() == null && !mSocket.connected()) {
            mSocket.connect();
        }
        dismissDialog();
    }

    @Override
    public void onNetworkUnavailable() {
        handleNoInternetConnection();
    }

    /**
     * Runs on the UI thread. It signs out of Parse and Firebase, clears pinned Parse data, resets
     * the reload flag and restarts at the splash screen with the activity stack cleared.
     */
    private void logOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ParseUser.logOut();
                FirebaseAuth.getInstance().signOut();
                ParseObject.unpinAllInBackground();
                GroupActivity.isUpdateRoom = false;
                Intent signOut = new Intent(GroupActivity.this, SplashActivity.class);
                signOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(signOut);
                GroupActivity.this.finish();
            }
        });
    }

    /**
     * One-time full download used when the local database is empty. It shows a progress dialog
     * that cannot be cancelled, and one of the later paths closes it.
     */
    public void loadFirstTimeData() {
        proDialog = ProgressDialog
                .show(GroupActivity.this, "Please wait loading data ...",
                        getString(R.string.pls_wait), true);
        // Sends user_id with limit "0" and page "0" as a multipart POST, and expects a JSON object
        // in reply.
        Ion.with(this)
                .load(Constants.SERVER_URL + "grouplist")
                .setMultipartParameter("user_id",
                        user.getObjectId())
                .setMultipartParameter("limit", "0")
                .setMultipartParameter("page", "0")
                .asJsonObject()
                .setCallback(
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(final Exception e,
                                                    final JsonObject json) {
                                // The callback returns both the exception and the result, so both
                                // are checked before the reply is parsed.
                                if (e == null && json != null) {

                                    try {
                                        JSONObject obj = new JSONObject(json.toString());
                                        Log.e("GL loadFirstTimeData:", json.toString());
                                        if (obj.getInt("error") == 0) {
                                            Gson gson = new Gson();
                                            GroupList listArr = gson.fromJson(obj.toString(), GroupList.class);

                                            // A non-empty reply is saved, and the socket connects,
                                            // in loadingDatabase. An empty reply shows the empty
                                            // state and connects the socket straight away.
                                            if (listArr.getData().size() > 0) {
                                                new loadingDatabase().execute(listArr);
                                            } else {
                                                setGroupInfoDetail();
                                                manageBackground();
                                                invokeSocket();
                                                // Enable socket.on
                                                enableSocketFile();
                                            }
                                        } else {
                                            dismissProgressDialog();
                                            // An error code of 2 signs the user out; any other
                                            // nonzero code only closes the dialog.
                                            if (obj.getInt("error") == 2) {
                                                logOut();
                                            }
                                        }
                                    } catch (JSONException e1) {
                                        dismissProgressDialog();
                                        e1.printStackTrace();
                                    }
                                } else {
                                    // On a network or parse failure of the request itself, the
                                    // spinner is closed and the current, possibly empty, list is
                                    // shown.
                                    dismissProgressDialog();
                                    setGroupInfoDetail();
                                    manageBackground();
                                }
                            }
                        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to Nammu is what calls the PermissionCallback passed in
        // deleteFolder.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Deletes a group's media folder under the public Pictures directory. Without storage
     * permission it asks first and deletes only if permission is granted; a refusal leaves the
     * files in place.
     */
    public void deleteFolder(final String folderName) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Nammu.askForPermission(GroupActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + folderName);
                    deleteRecursive(dir);
                }

                @Override
                public void permissionRefused() {

                }
            });

        } else {
            // Permission has already been granted
            File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + folderName);
            deleteRecursive(dir);
        }
    }

    /**
     * Deletes depth-first: children first, then the folder itself. A path that does not exist is
     * not a directory, and delete simply returns false, so a missing folder is not an error.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Starts the background sync service, which reports back through the broadcast that
     * synReciever listens for.
     */
    private void startSynData() {
        Intent intent = new Intent(this, synGroupChatDataService.class);
        this.startService(intent);
    }
}
